package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics service (not rebuilt). It keeps the events it is given, writes them
 * to the log when log events are on, and sends nothing anywhere.
 */
public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";
	private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private static boolean logEvents = false;

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void setLogEvents(boolean enabled) {
		logEvents = enabled;
	}

	public static void logEvent(String eventId) {
		logEvent(eventId, null);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		String event = parameters == null ? eventId : eventId + " " + parameters;
		events.add(event);
		if (logEvents) {
			Log.i(TAG, event);
		}
	}

	/** The events kept so far, oldest first. */
	public static List<String> getEvents() {
		return new ArrayList<String>(events);
	}
}
