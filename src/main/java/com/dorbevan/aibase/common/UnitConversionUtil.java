package com.dorbevan.aibase.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Distances and durations as the navigation views and the spoken traffic reports show them. */
public class UnitConversionUtil {

	/** The whole number, e.g. 120 gives "120". */
	public static String format(int value) {
		return String.valueOf(value);
	}

	/** At most one decimal, rounded half up and without a trailing ".0": 2.45 gives "2.5", 3.0 gives "3". */
	public static String format(float value) {
		DecimalFormat df = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US));
		df.setRoundingMode(RoundingMode.HALF_UP);
		// Rounds the float as it prints (1.55f is 1.5499999... in binary and would give "1.5").
		return df.format(new BigDecimal(Float.toString(value)));
	}

	/** Meters as {kilometers, meters left over}: 2500 gives {2, 500}, 350 gives {0, 350}. */
	public static int[] formatMeter(float meter) {
		int m = (int) meter;
		return new int[] {m / 1000, m % 1000};
	}

	/** Seconds as {hours, minutes, seconds}: 3725 gives {1, 2, 5}. */
	public static int[] formatSecond(int second) {
		return new int[] {second / 3600, second % 3600 / 60, second % 60};
	}

	/** "350米" below 1000 m, else kilometers as format(float) gives them: "2.5公里"; "" for a negative distance. */
	public static String formatMeterToCnStr(long meter) {
		if (meter < 0) {
			return "";
		}
		if (meter < 1000) {
			return meter + "米";
		}
		return format(meter / 1000f) + "公里";
	}

	/** "1小时20分钟", "20分钟" or, under a minute, "45秒"; seconds are left out from one minute on. */
	public static String formatSecondToCnStr(int second) {
		int[] hms = formatSecond(second);
		StringBuilder sb = new StringBuilder();
		if (hms[0] > 0) {
			sb.append(hms[0]).append("小时");
		}
		if (hms[1] > 0) {
			sb.append(hms[1]).append("分钟");
		}
		if (sb.length() == 0) {
			sb.append(hms[2]).append("秒");
		}
		return sb.toString();
	}
}
