package com.velletix.goglobal;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
