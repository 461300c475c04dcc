package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for TalkingData's analytics agent, under the obfuscated class name the code calls
 * (com.dorbevan.carrobot.countly.CountlyTracker). No analytics server can be had here, so each
 * call is written to the log with what it was given; page ends also carry the time since the
 * matching page start.
 */
public class a {
	private static final String TAG = "TalkingData";
	private static final Map<String, Long> pageStarts = new HashMap<>();

	/** Init: application id and channel. */
	public static void a(Context context, String appId, String channel) {
		Log.i(TAG, "init appId=" + appId + " channel=" + channel + " package=" + context.getPackageName());
	}

	/** Page start. */
	public static void a(Context context, String page) {
		synchronized (pageStarts) {
			pageStarts.put(page, System.currentTimeMillis());
		}
		Log.i(TAG, "pageStart " + page);
	}

	/** Page end, with the time the page was shown when its start was seen. */
	public static void b(Context context, String page) {
		Long start;
		synchronized (pageStarts) {
			start = pageStarts.remove(page);
		}
		Log.i(TAG, "pageEnd " + page + (start != null ? " shown " + (System.currentTimeMillis() - start) + " ms" : ""));
	}

	/** Activity resumed. */
	public static void a(Activity activity) {
		Log.i(TAG, "resume " + activity.getClass().getName());
	}

	/** Activity paused. */
	public static void b(Activity activity) {
		Log.i(TAG, "pause " + activity.getClass().getName());
	}

	/** Event with a label. */
	public static void b(Context context, String eventId, String label) {
		Log.i(TAG, "event " + eventId + " label=" + label);
	}

	/** Event with a label and parameters. */
	public static void a(Context context, String eventId, String label, Map<String, String> params) {
		Log.i(TAG, "event " + eventId + " label=" + label + " params=" + params);
	}
}
