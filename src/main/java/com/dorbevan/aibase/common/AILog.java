/*
 * Each overload without a level passes DEBUG to its twin. Each twin formats the message through
 * line and then calls the matching android.util.Log method, so the prefix rule lives in one place.
 */
package com.dorbevan.aibase.common;

import android.util.Log;

import com.dorbevan.aibase.common.logger.LogLevel;

/** The launcher's log: android.util.Log, with the level a caller gives (DEBUG when it gives none). */
public class AILog {

	public static void v(String tag, String msg) {
		v(tag, msg, LogLevel.DEBUG);
	}

	public static void v(String tag, String msg, LogLevel level) {
		Log.v(tag, line(msg, level));
	}

	public static void d(String tag, String msg) {
		d(tag, msg, LogLevel.DEBUG);
	}

	public static void d(String tag, String msg, LogLevel level) {
		Log.d(tag, line(msg, level));
	}

	public static void i(String tag, String msg) {
		i(tag, msg, LogLevel.DEBUG);
	}

	public static void i(String tag, String msg, LogLevel level) {
		Log.i(tag, line(msg, level));
	}

	public static void w(String tag, String msg) {
		w(tag, msg, LogLevel.DEBUG);
	}

	public static void w(String tag, String msg, LogLevel level) {
		Log.w(tag, line(msg, level));
	}

	public static void e(String tag, String msg) {
		e(tag, msg, LogLevel.DEBUG);
	}

	public static void e(String tag, String msg, LogLevel level) {
		Log.e(tag, line(msg, level));
	}

	/**
	 * Log.e also prints the Throwable's stack trace after the message.
	 */
	public static void e(String tag, String msg, Throwable tr) {
		e(tag, msg, tr, LogLevel.DEBUG);
	}

	public static void e(String tag, String msg, Throwable tr, LogLevel level) {
		Log.e(tag, line(msg, level), tr);
	}

	/**
	 * RELEASE lines go out unchanged, with a null message printed as "null"; DEBUG and "hi" give
	 * "[DEBUG] hi".
	 */
	private static String line(String msg, LogLevel level) {
		return level == LogLevel.RELEASE ? String.valueOf(msg) : "[" + level + "] " + msg;
	}
}
