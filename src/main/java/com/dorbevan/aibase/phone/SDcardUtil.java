package com.dorbevan.aibase.phone;

import android.os.Environment;
import android.os.StatFs;

/** Storage space. */
public class SDcardUtil {

	/** Free bytes on the built-in shared storage (the "inner SD card"). */
	public static long getInnerSDcard() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getAvailableBytes();
	}
}
