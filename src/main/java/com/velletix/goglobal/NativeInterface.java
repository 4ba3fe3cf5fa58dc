/*
 * Bridges a native remote-session client and the Android app: the static initializer loads the
 * native libraries, thin Java wrappers call native entry points, and the static FromNative methods
 * are callbacks that native code invokes. Input, resolution, window and channel events are packed
 * into Messages and queued on one lazily created background HandlerThread, whose handler unpacks
 * them and calls the matching native method, so that native work runs off the UI thread in the
 * order it was sent. UI work that native code asks for is posted to the main thread. Message
 * boxes, the certificate dialog and the task icon lookup then block the calling thread, polling a
 * static result field every 500 ms until it leaves its pending value. Other callbacks return file
 * paths, device identity, session size and the drawing bitmap, reading shared statics of the main
 * activity, HostScreenView and HostConnecter.
 */
package com.velletix.goglobal;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class NativeInterface {

    static { // load native library
        // Runs once, when the class is first initialized, and loads these six libraries in the
        // order listed; if any of them cannot be found, System.loadLibrary throws
        // UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("pbr");
        System.loadLibrary("jutl");
        System.loadLibrary("cs");
        System.loadLibrary("sc");
        System.loadLibrary("dc");
        System.loadLibrary("goprintclient");
    }
    /**
     * The value -1 means a message box is still pending. messageBoxFromNative resets it to -1 and
     * waits for some other code to overwrite it; nothing in this class sets any other value.
     */
    public static int messageBoxResult = -1;
    /**
     * Uses the same -1 pending convention for the certificate dialog. Values 1, 2 and 3 get
     * special handling in showSSLDlgFromNative.
     */
    public static int sslDlgResult = -1;
    /**
     * Both fields are volatile so that the thread polling in changeTaskImageFromNative sees the
     * bitmap and the flag written by the UI-thread Runnable.
     */
    public static volatile Bitmap iconBitmap = null;
    public static volatile boolean iconCreated = false;

    /**
     * The two ids share the value 0 without clashing, because each is sent only to its own
     * Handler, and none of those handlers switches on msg.what.
     */
    static final int MESSAGE_BOX_EVENT_ID = 0;
    static final int SSL_DLG_EVENT_ID = 0;

    /**
     * getErrorStringFromNative turns these codes (1 through 19) into localized strings; native
     * code passes the ids as plain ints, so the numbers here must match what it sends.
     */
    public static final int AND_EC_SESSION_SHADOW_VERSION_NOT_COMPATIBLE = 1;
    public static final int AND_EC_SESSION_SHADOW_RQST_RSP_NO_TMOUT = 2;
    public static final int AND_EC_SESSION_SHADOW_RQST_RSP_NO_SDOWN_SOON = 3;
    public static final int AND_EC_SESSION_SHADOW_RQST_RSP_NO_SDOWN_NOW = 4;
    public static final int AND_EC_SESSION_SHADOW_RQST_RSP_NO_PGM = 5;
    public static final int AND_EC_SESSION_SHADOW_RQST_RSP_NO_DCON = 6;
    public static final int AND_EC_SESSION_SHADOW_RQST_RSP_NO = 7;
    public static final int AND_EC_SESSION_OWNER_DISCONNECT_TERMINATE = 8;
    public static final int AND_EC_SESSION_OWNER_DISCONNECT_SUSPEND = 9;
    public static final int AND_EC_PTA_FAILED = 10;
    public static final int AND_EC_LOCAL_PTA_NOT_SUPPORTED = 11;
    public static final int AND_EC_NO_DEPENDENT_SERVERS = 12;
    public static final int AND_EC_PTA_NOT_SUPPORTED = 13;
    public static final int AND_EC_CONNECTION_NOT_ALLOWED = 14;
    public static final int AND_EC_SERVER_DISCONNECTED = 15;
    public static final int AND_EC_AUTHENTICATION_FAILED = 16;
    public static final int AND_EC_SESSION_CREATION_FAILURE = 17;
    public static final int AND_EC_ADMIN_SHUTDOWN = 18;
    public static final int AND_EC_MAX_USERS_EXCEEDED = 19;

    /**
     * Created together by checkNativeThreadHandler the first time any event is queued, and never
     * torn down in this class.
     */
    private static HandlerThread nativeHandlerThread = null;
    private static Handler nativeThreadEventHandler = null;
    /**
     * Each of these handlers is bound to the main looper on first use, so the dialog code they
     * dispatch to runs on the UI thread.
     */
    private static Handler messageBoxEventHandler = null;
    private static Handler reconnectMessageBoxEventHandler = null;
    private static Handler sslDlgEventHandler = null;

    /**
     * Holds the one reconnect box currently shown, or null; processReconnectMessageBoxMessage uses
     * it to drop duplicate show and hide requests.
     */
    private static UIMessageBox reconnectMessageBox = null;

    private native int createSessionInstantiatorAND();

    /**
     * Returns whatever int the native call produces, without checking it.
     */
    public int Native_createSessionInstantiator() {

        return createSessionInstantiatorAND();
    }

    private native int startSCAND(String commandLine,
                                  int rendezvousPort,
                                  String classNameString);

    public int Native_startSC(String commandLine, int rendezvousPort) {

        // The classNameString argument receives the app's package name, read from the context that
        // HostScreenView keeps for native use; that context must already be set before this call.
        String packageName = HostScreenView.m_GlobalContextForNative.getPackageName();
        return startSCAND(commandLine, rendezvousPort, packageName);
    }

    private native int stopSCAND(int rendezvousPort);

    public int Native_stopSC(int rendezvousPort) {

        // Passes the same rendezvous port given to Native_startSC back to native code.
        return stopSCAND(rendezvousPort);
    }

    /**
     * The message ids on the native handler thread (0 to 9 across this class) must stay distinct,
     * because processNativeThreadMessage dispatches only on msg.what.
     */
    final static int GOMAXKeyEventMessageId = 6;
    final static int ExtendedKeyEventMessageId = 7;

    public static void Native_GOMAXsendKeyEvent(int keycode, boolean down) {
        checkNativeThreadHandler();
        // Encodes the boolean as arg2, with 0 for key down and 1 for key up;
        // processNativeThreadMessage turns it back into down = (arg2 == 0).
        Message extendedKeyMessage = Message.obtain(nativeThreadEventHandler, GOMAXKeyEventMessageId, keycode, down ? 0 : 1);
        nativeThreadEventHandler.sendMessage(extendedKeyMessage);
    }

    public static void Native_sendExtendedKeyEvent(int keycode, int toggle, int state) {
        checkNativeThreadHandler();
        // The keycode and toggle travel in arg1 and arg2, and the state value, which has no free
        // int slot left, goes in the Bundle under "state".
        Message extendedKeyMessage = Message.obtain(nativeThreadEventHandler, ExtendedKeyEventMessageId, keycode, toggle);
        Bundle cpBundle = new Bundle();
        cpBundle.putInt("state", state);
        extendedKeyMessage.setData(cpBundle);
        nativeThreadEventHandler.sendMessage(extendedKeyMessage);
    }

    private native static void sendExtendedKeyEventAND(int keycode, int toggle, int state);

    final static int KeyEventMessageId = 5;

    public static void Native_sendKeyEvent(int keycode, int action, int flags, int metaState, int UnicodeChar, String charString) {
        checkNativeThreadHandler();
        // The keycode and action fill arg1 and arg2; the four remaining values go in the Bundle
        // under keys that processNativeThreadMessage reads back by the same names.
        Message keyMessage = Message.obtain(nativeThreadEventHandler, KeyEventMessageId, keycode, action);
        Bundle cpBundle = new Bundle();
        cpBundle.putInt("flags", flags);
        cpBundle.putInt("metaState", metaState);
        cpBundle.putInt("UnicodeChar", UnicodeChar);
        cpBundle.putString("charString", charString);
        keyMessage.setData(cpBundle);
        nativeThreadEventHandler.sendMessage(keyMessage);
    }

    private native static void sendKeyEventAND(int keycode, int action, int flags, int metaState, int UnicodeChar, String charString);

    final static int TouchEventMessageId = 4;

    public static void Native_sendTouchEvent(int flags, int x, int y) {
        checkNativeThreadHandler();
        // The coordinates travel in arg1 (x) and arg2 (y), and the flags go in the Bundle,
        // matching the argument order of sendTouchEventAND.
        Message touchMessage = Message.obtain(nativeThreadEventHandler, TouchEventMessageId, x, y);
        Bundle cpBundle = new Bundle();
        cpBundle.putInt("flags", flags);
        touchMessage.setData(cpBundle);
        nativeThreadEventHandler.sendMessage(touchMessage);
    }

    private native static void sendTouchEventAND(int flags, int x, int y);

    final static int ResolutionChangedMessageId = 8;

    public static void Native_sendResolutionChangedEvent(int width, int height) {
        checkNativeThreadHandler();
        // Width and height fit in arg1 and arg2, so this message needs no Bundle.
        Message resChangedMessage = Message.obtain(nativeThreadEventHandler, ResolutionChangedMessageId, width, height);
        nativeThreadEventHandler.sendMessage(resChangedMessage);
    }

    private native static void sendResolutionChangedAND(int width, int height);

    final static int WindowEventMessageId = 9;

    public static void Native_sendWindowEvent(int lParam, int wParam) {
        checkNativeThreadHandler();
        // Note the order: lParam goes in arg1 and wParam in arg2, which is the order
        // sendWindowEventAND takes them.
        Message windowEventMessage = Message.obtain(nativeThreadEventHandler, WindowEventMessageId, lParam, wParam);
        nativeThreadEventHandler.sendMessage(windowEventMessage);
    }

    private native static void sendWindowEventAND(int lParam, int wParam);

    public static void addTaskFromNative(String title, int windowId, int sessionId) {
        // Called from native code on any thread; the task list is changed only inside a Runnable
        // on the UI thread. A task is keyed by the pair (windowId, sessionId), so a repeated add
        // only renames the existing item.
        GoGlobalActivity.mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                TaskItemView item = GoGlobalActivity.mainActivity.m_TaskView.findTaskItem(windowId, sessionId);
                if (item != null) {
                    item.setText(title);
                }
                else {
                    TaskItemView newItem = new TaskItemView(GoGlobalActivity.mainActivity);
                    newItem.windowId = windowId;
                    newItem.sessionId = sessionId;
                    // The new item records the host that is current when the Runnable runs, not
                    // when native code made the call, and gets its own String copy.
                    newItem.hostId = new String(GoGlobalActivity.mainActivity.currentHostId);
                    newItem.setText(title);
                    GoGlobalActivity.mainActivity.m_TaskView.addTaskItem(newItem);
                }
            }
        });
    }

    public static void removeTaskFromNative(final int windowId, final int sessionId) {
        GoGlobalActivity.mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                TaskItemView item = GoGlobalActivity.mainActivity.m_TaskView.findTaskItem(windowId, sessionId);
                // A remove for an unknown pair does nothing.
                if (item != null) GoGlobalActivity.mainActivity.m_TaskView.removeTaskItem(item);
            }
        });
    }

    public static int checkForTaskEventFromNative(int windowId, int sessionId) {
        // Matches on windowId alone and ignores sessionId. A match returns the pending event and
        // clears both fields, so each pending action is delivered once. For example, with
        // pendingActionWindowId 42 and event 3, the first call for window 42 returns 3 and a
        // second call returns 0. This reads activity fields directly on the caller's thread.
        int retVal = 0;
        if (windowId == GoGlobalActivity.mainActivity.pendingActionWindowId) {
            retVal = GoGlobalActivity.mainActivity.pendingActionEvent;
            GoGlobalActivity.mainActivity.pendingActionWindowId = 0;
            GoGlobalActivity.mainActivity.pendingActionEvent = 0;
        }

        return retVal;
    }

    public static Bitmap changeTaskImageFromNative(final int windowId, final int sessionId, final int width, final int height) {
        // Both fields are reset before posting, so a result left over from an earlier call cannot
        // end the wait below early.
        iconBitmap = null;
        iconCreated = false;
        GoGlobalActivity.mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                TaskItemView item = GoGlobalActivity.mainActivity.m_TaskView.findTaskItem(windowId, sessionId);
                if (item != null) {
                    // The bitmap is stored before the flag is set, so when the poller sees the
                    // flag it also sees the final bitmap, which stays null if no task matched.
                    NativeInterface.iconBitmap = item.getBitmap(width, height);
                }
                NativeInterface.iconCreated = true ;
            }
        });
        // The caller must not be on the UI thread: the Runnable that sets iconCreated runs there,
        // so blocking it here would never end. Each check sleeps 500 ms, so a reply costs up to
        // about half a second.
        while (iconCreated == false) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return iconBitmap;
    }

    public static void setTaskImageFromNative(final int windowId, final int sessionId) {
        GoGlobalActivity.mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                TaskItemView item = GoGlobalActivity.mainActivity.m_TaskView.findTaskItem(windowId, sessionId);
                // Shows the bitmap the item already holds; an unknown window/session pair is
                // ignored.
                if (item != null) item.displayBitmap();
            }
        });
    }

    public static void activateTaskFromNative(final int windowId, final int sessionId) {
        GoGlobalActivity.mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                // The lookup of the window/session pair is left to the task view, on the UI
                // thread.
                GoGlobalActivity.mainActivity.m_TaskView.activateWithWindowId(windowId, sessionId);
            }
        });
    }

    public static void sessionConnectedFromNative() {
        // When no HostConnecter exists, the connected event is silently dropped.
        if (GoGlobalActivity.mainActivity.m_HostConnecter != null) {
            GoGlobalActivity.mainActivity.m_HostConnecter.sessionConnected();
        }
    }

    public static String getErrorStringFromNative(int id) {
        String retString = null;
        // Each known code returns a string from the main activity's resources, so mainActivity
        // must be set before native code asks.
        switch (id) {
            case AND_EC_SESSION_SHADOW_VERSION_NOT_COMPATIBLE:
                retString = GoGlobalActivity.mainActivity.getString(R.string.ec_session_shadow_version_not_compatible);
                break;
            case AND_EC_SESSION_SHADOW_RQST_RSP_NO_TMOUT:
                retString = GoGlobalActivity.mainActivity.getString(R.string.ec_session_shadow_rqst_rsp_no_tmout);
                break;
            case AND_EC_SESSION_SHADOW_RQST_RSP_NO_SDOWN_SOON:
                retString = GoGlobalActivity.mainActivity.getString(R.string.ec_session_shadow_rqst_rsp_no_sdown_soon);
                break;
            case AND_EC_SESSION_SHADOW_RQST_RSP_NO_SDOWN_NOW:
                retString = GoGlobalActivity.mainActivity.getString(R.string.ec_session_shadow_rqst_rps_no_sdown_now);
                break;
            case AND_EC_SESSION_SHADOW_RQST_RSP_NO_PGM:
                retString = GoGlobalActivity.mainActivity.getString(R.string.ec_session_shadow_rqst_rsp_no_pgm);
                break;
            case AND_EC_SESSION_SHADOW_RQST_RSP_NO_DCON:
                retString = GoGlobalActivity.mainActivity.getString(R.string.ec_session_shadow_rqst_rsp_no_dcon);
                break;
            case AND_EC_SESSION_SHADOW_RQST_RSP_NO:
                retString = GoGlobalActivity.mainActivity.getString(R.string.ec_session_shadow_rqst_rsp_no);
                break;
            case AND_EC_SESSION_OWNER_DISCONNECT_TERMINATE:
                retString = GoGlobalActivity.mainActivity.getString(R.string.ec_session_owner_disconnect_terminate);
                break;
            case AND_EC_SESSION_OWNER_DISCONNECT_SUSPEND:
                retString = GoGlobalActivity.mainActivity.getString(R.string.ec_session_owner_disconnect_suspend);
                break;
            case AND_EC_PTA_FAILED:
                retString = GoGlobalActivity.mainActivity.getString(R.string.ec_pta_failed);
                break;
            case AND_EC_LOCAL_PTA_NOT_SUPPORTED:
                retString = GoGlobalActivity.mainActivity.getString(R.string.ec_local_pta_not_supported);
                break;
            case AND_EC_NO_DEPENDENT_SERVERS:
                retString = GoGlobalActivity.mainActivity.getString(R.string.ec_no_dependent_servers);
                break;
            case AND_EC_PTA_NOT_SUPPORTED:
                retString = GoGlobalActivity.mainActivity.getString(R.string.ec_pta_not_supported);
                break;
            case AND_EC_CONNECTION_NOT_ALLOWED:
                retString = GoGlobalActivity.mainActivity.getString(R.string.ec_connection_not_allowed);
                break;
            case AND_EC_SERVER_DISCONNECTED:
                retString = GoGlobalActivity.mainActivity.getString(R.string.ec_disconnected);
                break;
            case AND_EC_AUTHENTICATION_FAILED:
                retString = GoGlobalActivity.mainActivity.getString(R.string.ec_authentication_failed);
                break;
            case AND_EC_SESSION_CREATION_FAILURE:
            	retString = GoGlobalActivity.mainActivity.getString(R.string.ec_session_creation_failure);
            	break;
            case AND_EC_ADMIN_SHUTDOWN:
            	retString = GoGlobalActivity.mainActivity.getString(R.string.ec_admin_shutdown);
            	break;
            case AND_EC_MAX_USERS_EXCEEDED:
            	retString = GoGlobalActivity.mainActivity.getString(R.string.ec_max_users_exceeded);
            	break;
            default:
                // Any unmapped id, including 0 and negative values, yields this fixed English text
                // rather than a localized resource.
                retString = "Default Error";
                break;
        }
        return retString;
    }

    public static String getSSLFilePathFromNative() {
        // Returns the absolute path of the app's private files directory, where native code keeps
        // its certificate files.
        File path = HostScreenView.m_GlobalContextForNative.getFilesDir();
        String sslPathString = path.getAbsolutePath();
        return sslPathString;
    }

    public static void clearPrintFilesFromNative() {

        File printPathFile ;
        // Below API level 23 the print folder is <external storage root>/<app name>/print; from 23
        // up it is <private files dir>/print. getPrintFilePathFromNative builds the same two
        // paths, and the two must stay in step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            String rootExternPathString = Environment.getExternalStorageDirectory().getAbsolutePath();
            String appName = HostScreenView.m_GlobalContextForNative.getString(R.string.app_name);
            String printPathString = rootExternPathString + "/" + appName + "/print";
            printPathFile = new File(printPathString);
            // mkdirs makes sure the folder exists, so listFiles below normally returns an array,
            // possibly empty, and not null.
            printPathFile.mkdirs();

        }else {
            File rootFile = HostScreenView.m_GlobalContextForNative.getFilesDir();
            String printPathString = rootFile.getAbsolutePath() + "/print";
            printPathFile = new File(printPathString);
            printPathFile.mkdirs();
        }
        // listFiles returns null if the path is not a readable directory; the null check then
        // skips the clean-up.
        File fileArray[] = printPathFile.listFiles();

        if (fileArray != null) {
            for (int i = 0; i < fileArray.length; i++) {
                // Only direct entries are removed. File.delete fails on a non-empty subfolder, and
                // its false result is ignored.
                fileArray[i].delete();
            }
        }
    }

    public static String getPrintFilePathFromNative() {
        String printPathString ;
        // The folder is created before the path is returned, so native code can write into it at
        // once; the returned string has no trailing slash.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            String rootExternPathString = Environment.getExternalStorageDirectory().getAbsolutePath();
            String appName = HostScreenView.m_GlobalContextForNative.getString(R.string.app_name);
            printPathString = rootExternPathString + "/" + appName + "/print";
            File printExternPathFile = new File(printPathString);
            printExternPathFile.mkdirs();
        } else {
            File rootFile = HostScreenView.m_GlobalContextForNative.getFilesDir();
            printPathString = rootFile.getAbsolutePath() + "/print";
            File printPathFile = new File(printPathString);
            printPathFile.mkdirs();
        }
        return printPathString;
    }

    public static boolean showSSLDlgFromNative(boolean validIssuer, boolean validDate, boolean validName, String fileRoot) {

        // Blocks the caller until the certificate dialog is answered, so it must not run on the
        // main thread, where the dialog is built.
        boolean retValue = false;
        if (sslDlgEventHandler == null) {
            Looper looper = Looper.getMainLooper();
            sslDlgEventHandler = new Handler(looper) {
                @Override
                public void handleMessage(Message msg) {
                    processSSLDlgMessage(msg);
                }
            };
        }

        // Reset before the message is sent, so the wait below cannot pick up the answer to an
        // earlier dialog.
        sslDlgResult = -1;
        Message msg = Message.obtain(sslDlgEventHandler, SSL_DLG_EVENT_ID, 0, 0);
        Bundle cpBundle = new Bundle();
        cpBundle.putString("FileRoot", fileRoot);
        cpBundle.putBoolean("Issuer", validIssuer);
        cpBundle.putBoolean("Date", validDate);
        cpBundle.putBoolean("Name", validName);
        msg.setData(cpBundle);

        sslDlgEventHandler.sendMessage(msg);

        // Nothing in this class changes sslDlgResult; the loop ends only when dialog code
        // elsewhere stores a value other than -1.
        while (sslDlgResult == -1) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // 2 and 3 each show a follow-up message box, which blocks again until dismissed. Worked
        // out: result 1 returns false, 2 shows the installed notice and returns true, 3 shows the
        // error notice and returns true, and any other value returns true without a notice.
        if (sslDlgResult == 2) {
            NativeInterface.messageBoxFromNative("Certificate Installation", "The certificate was installed.", 0) ;
        }
        else if (sslDlgResult == 3) {
            NativeInterface.messageBoxFromNative("Certificate Installation", "ERROR: Did not install certificate.", 0) ;
        }

        retValue = sslDlgResult != 1;

        return retValue;
    }

    public static void processSSLDlgMessage(Message msg) {

        Bundle cpBundle = msg.getData();
        // Reads back the same four keys that showSSLDlgFromNative packed; this runs on the main
        // looper.
        String fileRoot = cpBundle.getString("FileRoot");
        boolean validIssuer = cpBundle.getBoolean("Issuer");
        boolean validDate = cpBundle.getBoolean("Date");
        boolean validName = cpBundle.getBoolean("Name");
        UISSLDialog sslDlg = new UISSLDialog(HostScreenView.m_GlobalContextForNative);
        // The two drawables are passed to the dialog alongside the three validity flags; how it
        // uses them is decided inside UISSLDialog.
        sslDlg.init(validIssuer, validDate, validName, fileRoot, R.drawable.v, R.drawable.x);
    }

    private native static void sendReconnectMessageCallbackAND(int buttonType, int sessionHandle);

    public static void Native_sendReconnectMessageCallbackAND(int buttonType, int sessionHandle) {
        sendReconnectMessageCallbackAND(buttonType, sessionHandle);
    }

    public static void reconnectMessageBoxFromNative(String bodyText, boolean bVisible, int sessionHandle, int buttonCount) {

        if (reconnectMessageBoxEventHandler == null) {
            Looper looper = Looper.getMainLooper();
            reconnectMessageBoxEventHandler = new Handler(looper) {
                @Override
                public void handleMessage(Message msg) {
                    processReconnectMessageBoxMessage(msg);
                }
            };
        }

        // arg1 carries the visibility request, 1 to show and 0 to hide. Unlike the other dialogs,
        // this call does not wait for an answer; the choice goes back to native code through
        // Native_sendReconnectMessageCallbackAND.
        Message msg = Message.obtain(reconnectMessageBoxEventHandler, MESSAGE_BOX_EVENT_ID, bVisible ? 1 : 0, 0);

        Bundle cpBundle = new Bundle();
        cpBundle.putString("Message", bodyText);
        cpBundle.putInt("Callback1", sessionHandle);
        // The session handle and button count ride in the Bundle under the generic keys Callback1
        // and Callback2, which the processing method reads back by the same names.
        cpBundle.putInt("Callback2", buttonCount);
        msg.setData(cpBundle);
        reconnectMessageBoxEventHandler.sendMessage(msg);

    }

    public static void processReconnectMessageBoxMessage(Message msg) {

        Bundle cpBundle = msg.getData();

        String message = cpBundle.getString("Message");
        int sessionHandle = cpBundle.getInt("Callback1");
        int buttonCount = cpBundle.getInt("Callback2");

        // A show request while a box is already up, or a hide request when none is showing, is
        // dropped. So at most one reconnect box exists, and dismiss is never called on null.
        if ((msg.arg1 == 1 && reconnectMessageBox != null) || (msg.arg1 == 0 && reconnectMessageBox == null)) {
            return;
        }

        if (msg.arg1 == 1) {
            reconnectMessageBox = new UIMessageBox(HostScreenView.m_GlobalContextForNative);
            // The session handle and button count go to the dialog, presumably so its buttons can
            // report back with the right handle.
            reconnectMessageBox.initReconnectDlg(message, sessionHandle, buttonCount);
        } else {
            reconnectMessageBox.dismiss();
            reconnectMessageBox = null;
        }

    }

    public static int messageBoxFromNative(String title, String message, int type) {

        // The handler is created on first use and bound to the main looper, so the box is always
        // built on the UI thread, whichever thread native code calls from.
        if (messageBoxEventHandler == null) {
            Looper looper = Looper.getMainLooper();
            messageBoxEventHandler = new Handler(looper) {
                @Override
                public void handleMessage(Message msg) {
                    processMessageBoxMessage(msg);
                }
            };
        }

        // Cleared before sending. The caller then blocks until something stores a different value,
        // so this must not be called on the main thread. showSSLDlgFromNative relies on it being
        // callable from its own waiting thread.
        messageBoxResult = -1;
        Message msg = Message.obtain(messageBoxEventHandler, MESSAGE_BOX_EVENT_ID, type, 0);
        Bundle cpBundle = new Bundle();
        cpBundle.putString("Title", title);
        cpBundle.putString("Message", message);
        msg.setData(cpBundle);

        messageBoxEventHandler.sendMessage(msg);

        // Polls every 500 ms, and no timeout exists. The returned value is whatever the box
        // stored, and only its caller gives it meaning.
        while (messageBoxResult == -1) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return messageBoxResult;
    }

    public static void processMessageBoxMessage(Message msg) {
        Bundle cpBundle = msg.getData();
        String title = cpBundle.getString("Title");
        String message = cpBundle.getString("Message");
        UIMessageBox messageBox = new UIMessageBox(HostScreenView.m_GlobalContextForNative);
        // arg1 carries the type value from messageBoxFromNative unchanged; UIMessageBox decides
        // what each type shows.
        messageBox.init(title, message, msg.arg1);

    }

    public static void invalidateRectFromNative(int lx, int ty, int rx, int by) {
        // The host screen view may be absent when no session is showing; redraw, zoom and move
        // requests are then ignored.
        if (HostConnecter.m_GGScreenView != null) {
            HostConnecter.m_GGScreenView.invalidateFromHost(lx, ty, rx, by);
        }
    }

    public static void zoomRectFromNative(int lx, int ty, int rx, int by, boolean showsZoom) {
        if (HostConnecter.m_GGScreenView != null) {
            HostConnecter.m_GGScreenView.zoomRectFromHost(lx, ty, rx, by, showsZoom);
        }
    }

    public static void sizeMoveRectFromNative(int lx, int ty, int rx, int by) {
        if (HostConnecter.m_GGScreenView != null) {
            HostConnecter.m_GGScreenView.sizeMoveRectFromHost(lx, ty, rx, by);
        }
    }

    public static Bitmap getDrawingBitmapFromNative() {
        Bitmap retBitmap = null;
        if (HostConnecter.m_GGScreenView != null) {
            // Returns null when there is no screen view, so native drawing code has to handle a
            // missing bitmap.
            retBitmap = HostConnecter.m_GGScreenView.getBitmap();
        }
        return retBitmap;
    }

    public static int getSessionWidthFromNative() {
        // The size getters report 0 while no screen view exists, not an error.
        int retVal = 0;

        if (HostConnecter.m_GGScreenView != null) {
            retVal = HostConnecter.m_GGScreenView.getSessionWidth();
        }

        return retVal;
    }

    public static int getSessionHeightFromNative() {
        int retVal = 0;

        if (HostConnecter.m_GGScreenView != null) {
            retVal = HostConnecter.m_GGScreenView.getSessionHeight();
        }

        return retVal;
    }

    public static String getIPAddressFromNative() {

        // The IP comes from the Wi-Fi DHCP info as a packed int, and HostDiscoverer formats it as
        // text.
        WifiManager wifi = (WifiManager)HostScreenView.m_GlobalContextForNative.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo d = wifi.getDhcpInfo();

        return HostDiscoverer.Dhcp_ulong_to_ip_address(d.ipAddress) ;
    }

    public static String getDeviceNameFromNative() {
        String workStr = null;

        // Sources are tried in order: the Bluetooth adapter name, then the system device_name
        // setting, then manufacturer plus model, then a default resource string; each later one is
        // used only when the result so far is null or empty.
        BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();

        if (myDevice != null) {
            workStr = myDevice.getName();
        }

        if (workStr == null || workStr.isEmpty()) {
            workStr = Settings.System.getString(GoGlobalActivity.mainActivity.getContentResolver(), "device_name");
        }

        if (workStr == null || workStr.isEmpty()) {
            String manufacturerString = Build.MANUFACTURER;
            if (manufacturerString != null && !manufacturerString.isEmpty()) {
                // Capitalizes only the first letter of the manufacturer. For a one-letter
                // manufacturer, substring(1) is empty, which is why the length check below skips
                // the concat.
                String firstLetterString = manufacturerString.substring(0, 1).toUpperCase();
                String restOfStringString = manufacturerString.substring(1);
                workStr = firstLetterString;
                if (manufacturerString.length() > 1) {
                    workStr = workStr.concat(restOfStringString);
                }
            }

            // Worked example: manufacturer "acme" and model "X 1.5" give "Acme X 1.5". The cleanup
            // steps below then give "Acme X 15", and finally "Acme-X-15".
            String workStr2 = Build.MODEL;
            if (workStr2 != null && !workStr2.isEmpty()) {
                if (workStr == null) {
                    workStr = new String(workStr2);
                } else {
                    workStr = workStr.concat(" " + workStr2);
                }
            }
        }

        if (workStr != null && !workStr.isEmpty()) {
            // Strips punctuation such as commas, slashes, backslashes, dots and parentheses from
            // the name.
            workStr = workStr.replaceAll("[,~:!@#$%^&'{}*?<>|\\/()\\\\.]", "");
        }

        if (workStr != null && !workStr.isEmpty()) {
            // Square brackets and double quotes are removed in separate passes, each guarded
            // against an emptied string.
            workStr = workStr.replaceAll("\\[", "");
        }

        if (workStr != null && !workStr.isEmpty()) {
            workStr = workStr.replaceAll("\\]", "");
        }

        if (workStr != null && !workStr.isEmpty()) {
            workStr = workStr.replaceAll("\"", "");
        }

        if (workStr != null && !workStr.isEmpty()) {
            // Spaces become hyphens, so the name reaches native code as one space-free token.
            workStr = workStr.replaceAll(" ", "-");
        }

        if (workStr == null || workStr.isEmpty()) {
            // Stripping can empty the name completely, for example one made only of punctuation,
            // so this last fallback is checked after all the cleanup.
            workStr = GoGlobalActivity.mainActivity.getString(R.string.default_device_name);
        }

        return workStr;
    }

    static void checkNativeThreadHandler() {

        // Lazily starts a single background thread with its own looper. Every native-bound event
        // in this class is queued here, so events run one at a time, in send order, away from the
        // UI thread.
        if (nativeThreadEventHandler == null) {
            nativeHandlerThread = new HandlerThread("NativeHandlerThread");
            nativeHandlerThread.start();
            Looper looper = nativeHandlerThread.getLooper();
            nativeThreadEventHandler = new Handler(looper) {
                @Override
                public void handleMessage(Message msg) {
                    processNativeThreadMessage(msg);
                }
            };
        }
    }

    final static int DataAvailableMessageId = 0;
    final static int ChannelClosedMessageId = 1;
    final static int ConnectionEndedMessageId = 2;
    final static int ChannelProcessorQuitMessageId = 3;

    static void processNativeThreadMessage(Message msg) {

        // Runs on the native handler thread. Each branch reads back the arg1, arg2 and Bundle
        // layout its sender used, and an id with no branch is ignored.
        int messageType = msg.what;
        boolean down;
        Bundle cpBundle = msg.getData();

        if (messageType == DataAvailableMessageId) {
            int channelProcessor = cpBundle.getInt("ChannelProcessor");
            processDataAvailableAND(channelProcessor, msg.arg1, msg.arg2);
        } else if (messageType == ChannelClosedMessageId) {
            int channelProcessor = cpBundle.getInt("ChannelProcessor");
            processChannelClosedAND(channelProcessor, msg.arg1, msg.arg2);
        } else if (messageType == ConnectionEndedMessageId) {
            int channelProcessor = cpBundle.getInt("ChannelProcessor");
            processConnectionEndedAND(channelProcessor, msg.arg1, msg.arg2);
        } else if (messageType == ChannelProcessorQuitMessageId) {
            int channelProcessor = cpBundle.getInt("ChannelProcessor");
            channelProcessorQuitAND(channelProcessor);
        } else if (messageType == TouchEventMessageId) {
            int flags = cpBundle.getInt("flags");
            sendTouchEventAND(flags, msg.arg1, msg.arg2);
        } else if (messageType == KeyEventMessageId) {
            int flags = cpBundle.getInt("flags");
            int metaState = cpBundle.getInt("metaState");
            int UnicodeChar = cpBundle.getInt("UnicodeChar");
            String charString = cpBundle.getString("charString");
            sendKeyEventAND(msg.arg1, msg.arg2, flags, metaState, UnicodeChar, charString);
        } else if (messageType == GOMAXKeyEventMessageId) {
            // Reverses the encoding from Native_GOMAXsendKeyEvent, where arg2 0 meant down.
            down = msg.arg2 == 0;
            GOMAXsendKeyEventProcessorAND(msg.arg1, down);
        } else if (messageType == ExtendedKeyEventMessageId) {
            int state = cpBundle.getInt("state");
            sendExtendedKeyEventAND(msg.arg1, msg.arg2, state);
        } else if (messageType == ResolutionChangedMessageId) {
            sendResolutionChangedAND(msg.arg1, msg.arg2);
        } else if (messageType == WindowEventMessageId) {
            sendWindowEventAND(msg.arg1, msg.arg2);
        }

    }

    private static native void processDataAvailableAND(int channelProcessor, int channel, int parent);

    /**
     * Native code calls this from its own thread. Queuing the work means the actual
     * processDataAvailableAND call happens later, on the native handler thread.
     */
    static void processDataAvailableFromNative(int channelProcessor, int channel, int parent) {

        checkNativeThreadHandler();
        // The channel and parent fill arg1 and arg2, and the channel processor goes in the Bundle;
        // the closed and ended messages below use the same layout.
        Message dataAvailableMessage = Message.obtain(nativeThreadEventHandler, DataAvailableMessageId, channel, parent);
        Bundle cpBundle = new Bundle();
        cpBundle.putInt("ChannelProcessor", channelProcessor);
        dataAvailableMessage.setData(cpBundle);
        nativeThreadEventHandler.sendMessage(dataAvailableMessage);
    }

    private static native void processChannelClosedAND(int channelProcessor, int channel, int parent);

    static void processChannelClosedFromNative(int channelProcessor, int channel, int parent) {

        checkNativeThreadHandler();
        Message channelClosedMessage = Message.obtain(nativeThreadEventHandler, ChannelClosedMessageId, channel, parent);
        Bundle cpBundle = new Bundle();
        cpBundle.putInt("ChannelProcessor", channelProcessor);
        channelClosedMessage.setData(cpBundle);
        nativeThreadEventHandler.sendMessage(channelClosedMessage);
    }

    private static native void processConnectionEndedAND(int channelProcessor, int connection, int channel);

    static void processConnectionEndedFromNative(int channelProcessor, int connection, int channel) {

        checkNativeThreadHandler();
        // The connection travels in arg1 and the channel in arg2, which is the order
        // processConnectionEndedAND takes them.
        Message connectionEndedMessage = Message.obtain(nativeThreadEventHandler, ConnectionEndedMessageId, connection, channel);
        Bundle cpBundle = new Bundle();
        cpBundle.putInt("ChannelProcessor", channelProcessor);
        connectionEndedMessage.setData(cpBundle);
        nativeThreadEventHandler.sendMessage(connectionEndedMessage);
    }

    private static native void channelProcessorQuitAND(int channelProcessor);

    static void channelProcessorQuitFromNative(int channelProcessor) {
        checkNativeThreadHandler();
        // Only the channel processor matters here, so both args are 0.
        Message processorQuitMessage = Message.obtain(nativeThreadEventHandler, ChannelProcessorQuitMessageId, 0, 0);
        Bundle cpBundle = new Bundle();
        cpBundle.putInt("ChannelProcessor", channelProcessor);
        processorQuitMessage.setData(cpBundle);
        nativeThreadEventHandler.sendMessage(processorQuitMessage);
    }

    private static native void GOMAXsendKeyEventProcessorAND(int virtualKey, boolean down);

    static void clearBitmapFromNative() {
        if (HostConnecter.m_GGScreenView != null) {
            // Asks the screen view to clear its bitmap; nothing happens when no screen view
            // exists.
            HostConnecter.m_GGScreenView.clearBitmap();
        }
    }

    static int printFromNative(String filePath) {

        int retVal = 0;
        // filePath must name a PDF that is already written, since the viewer chosen below opens it
        // straight away.
        File pdfFile = new File(filePath);
        Uri uripath;
        int flag = Intent.FLAG_ACTIVITY_CLEAR_TOP;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            uripath = Uri.fromFile(pdfFile);
        }else {
            uripath = FileProvider.getUriForFile(HostScreenView.m_GlobalContextForNative, HostScreenView.m_GlobalContextForNative.getPackageName() + ".fileprovider", pdfFile);
            flag |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
        }
        Intent pdfintent = new Intent(Intent.ACTION_VIEW);
        pdfintent.setDataAndType(uripath, "application/pdf");
        pdfintent.setFlags(flag);
        Intent chooser = Intent.createChooser(pdfintent, GoGlobalActivity.mainActivity.getResources().getString(R.string.print_preview));
        try {

            // If the soft keyboard is showing, it is toggled off before the chooser opens.
            if (HostConnecter.m_GGScreenView != null && HostConnecter.m_GGScreenView.m_bIsKeyboardShowing == true) {
                HostConnecter.m_GGScreenView.toggleKeyboard();
            }
            HostScreenView.m_GlobalContextForNative.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            // Reached when no app can handle the view intent; a dismiss-only dialog reports that
            // no PDF viewer exists.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HostScreenView.m_GlobalContextForNative);
            alertDialogBuilder.create();
            alertDialogBuilder.setNeutralButton(GoGlobalActivity.mainActivity.getResources().getString(R.string.dismiss),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    });
            alertDialogBuilder.setMessage(GoGlobalActivity.mainActivity.getResources().getString(R.string.no_pdf));
            alertDialogBuilder.setTitle(GoGlobalActivity.mainActivity.getResources().getString(R.string.pdf_viewer));
            alertDialogBuilder.show();
        } catch (Exception e2) {
            // Any other failure is shown with the exception's message appended; the print call
            // itself still returns normally.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HostScreenView.m_GlobalContextForNative);
            alertDialogBuilder.create();
            alertDialogBuilder.setNeutralButton(GoGlobalActivity.mainActivity.getResources().getString(R.string.dismiss),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    });
            alertDialogBuilder.setMessage(GoGlobalActivity.mainActivity.getResources().getString(R.string.pdf_error_string) + " : " + e2.getMessage());
            alertDialogBuilder.setTitle(GoGlobalActivity.mainActivity.getResources().getString(R.string.pdf_error));
            alertDialogBuilder.show();
        }
        // Always returns 0, whether or not the viewer started.
        return retVal;
    }

    public static String getLogDirectoryFromNative() {

        // Use external storage only if a file can actually be created there
        File testFile = new File(Environment.getExternalStorageDirectory(), "TestFile.txt");
        // A failed create is ignored on purpose; the isFile check below decides.
        try {
            testFile.createNewFile();
        } catch (IOException e) {
        }
        File rootPathFile;
        // External storage is used only if the probe file exists afterwards, and the probe is then
        // deleted. A TestFile.txt that was already there also counts as writable.
        if (testFile.isFile()) {
            testFile.delete();
            rootPathFile = Environment.getExternalStorageDirectory();
        } else {
            rootPathFile = HostScreenView.m_GlobalContextForNative.getFilesDir();
        }

        String rootPathString = rootPathFile.getAbsolutePath();
        String appName = HostScreenView.m_GlobalContextForNative.getString(R.string.app_name);
        String logPathString = rootPathString + "/" + appName + "/logs";
        File logDirectoryFile = new File(logPathString);
        // An existing empty log folder is deleted and recreated, and a missing one is created. A
        // folder with files is left as it is, and the same path string is returned in every case.
        if (logDirectoryFile.isDirectory()) {
            File[] files = logDirectoryFile.listFiles();
            if (files == null || files.length == 0) {
                logDirectoryFile.delete();
                logDirectoryFile.mkdirs();
            }
        }else {
            logDirectoryFile.mkdirs();
        }
        return logPathString;
    }

    public static String getUUIDFromNative() {

        SharedPreferences preferences = GoGlobalActivity.mainActivity.getSharedPreferences("ClientData", Context.MODE_PRIVATE);
        // The UUID is generated once and kept in the private "ClientData" preferences, so later
        // calls, even across restarts, return the same value. An empty stored string counts as
        // missing.
        String uuidString = preferences.getString("PrintingUUID", "");
        if (uuidString == null || uuidString.isEmpty()) {
            UUID clientUUID = UUID.randomUUID();
            uuidString = clientUUID.toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("PrintingUUID", uuidString);
            // commit writes synchronously, so the new ID is saved before it is returned.
            editor.commit();
        }

        return uuidString;
    }

    public static String getMachineNameFromNative() {
        // The machine name is exactly the cleaned device name, so both callbacks always agree.
        return getDeviceNameFromNative();
    }

}
