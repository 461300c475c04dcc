package com.dorbevan.aibase.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Current time and durations as text. */
public class DateUtil {

	/** Now, to the millisecond: "2024-05-01 08:30:05.123". */
	public static String getCurrentTimeStamp() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
	}

	/** Now, to the second, in a form that sorts as text: "2024-05-01 08:30:05". */
	public static String getNowDateString() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/** A duration as a clock: "05:09" under an hour, "1:05:09" from one hour on. */
	public static String getTimeFromMS(long ms) {
		long seconds = ms / 1000;
		long h = seconds / 3600;
		long m = seconds % 3600 / 60;
		long s = seconds % 60;
		if (h > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
		}
		return String.format(Locale.US, "%02d:%02d", m, s);
	}
}
