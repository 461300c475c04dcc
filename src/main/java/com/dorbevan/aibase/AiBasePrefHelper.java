package com.dorbevan.aibase;

import android.content.Context;
import android.content.SharedPreferences;

/** The library's own preferences. */
public class AiBasePrefHelper {

	private static final String PREF_NAME = "aibase";
	private static final String KEY_CMAC = "cmac";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/** Keeps the MAC address of the paired car unit; the common request parameters carry it. */
	public static void setCMacAddr(Context context, String mac) {
		prefs(context).edit().putString(KEY_CMAC, mac).apply();
	}

	/** The MAC address kept by setCMacAddr, "" before any. */
	public static String getCMacAddr(Context context) {
		return prefs(context).getString(KEY_CMAC, "");
	}
}
