package com.dorbevan.carrobot;

import android.os.Environment;

import java.io.File;

/**
 * Process-wide debug switches and the folders the launcher writes to on external storage.
 */
public class AppPaths {

	/** Extra dialog logging: every SDS input and the engine's output go to the log and res.log. */
	public static boolean DEBUG = false;

	/** The debug-mode preference ("is_open_debug_mode"), kept in step by SettingActivity. */
	public static boolean isDebugMode = false;

	/** When set, every rebuilt recognition grammar is also written to external storage. */
	public static boolean saveAsrGrammar = false;

	/** Where WeChat dictation keeps the recorded voice of each session (one .mp3 per session). */
	public static String audioDir = Environment.getExternalStorageDirectory().getPath()
			+ File.separator + "carrobot" + File.separator + "audio";
}
