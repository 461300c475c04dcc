package com.dorbevan.aibase.common;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Whether the sun is up at a place, from the sunrise and sunset of the day (the sunrise equation
 * of the Almanac for Computers, about a minute off).
 */
public class CalcSunRiseAndSunSetTools {

	private static final double OFFICIAL_ZENITH = 90.833;
	private static final double CIVIL_ZENITH = 96;

	/**
	 * Whether date (now when null) lies between sunrise and sunset at longitude/latitude (degrees,
	 * east and north positive). With twilight, civil twilight before sunrise and after sunset counts
	 * as day too.
	 */
	public static boolean isDay(boolean twilight, double longitude, double latitude, Date date) {
		Date when = date != null ? date : new Date();
		Calendar local = Calendar.getInstance();
		local.setTime(when);
		int dayOfYear = local.get(Calendar.DAY_OF_YEAR);
		double zenith = twilight ? CIVIL_ZENITH : OFFICIAL_ZENITH;

		double rise = utcHour(true, dayOfYear, longitude, latitude, zenith);
		double set = utcHour(false, dayOfYear, longitude, latitude, zenith);
		if (Double.isNaN(rise)) {
			// No sunrise and no sunset this day: +inf means the sun stays up, -inf it stays down.
			return set > 0;
		}
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.setTime(when);
		double now = utc.get(Calendar.HOUR_OF_DAY) + utc.get(Calendar.MINUTE) / 60.0
				+ utc.get(Calendar.SECOND) / 3600.0;
		if (rise < set) {
			return now >= rise && now < set;
		}
		// East of about 90 degrees the day runs over midnight UTC.
		return now >= rise || now < set;
	}

	/**
	 * The hour (UTC, 0 to 24) of sunrise or sunset. For a day without either it returns NaN for
	 * sunrise, and for sunset +infinity when the sun stays up or -infinity when it stays down.
	 */
	private static double utcHour(boolean rising, int dayOfYear, double longitude, double latitude, double zenith) {
		double lngHour = longitude / 15;
		double t = dayOfYear + ((rising ? 6 : 18) - lngHour) / 24;
		double m = 0.9856 * t - 3.289;
		double l = norm(m + 1.916 * sin(m) + 0.020 * sin(2 * m) + 282.634, 360);
		double ra = norm(Math.toDegrees(Math.atan(0.91764 * tan(l))), 360);
		ra += Math.floor(l / 90) * 90 - Math.floor(ra / 90) * 90;
		ra /= 15;
		double sinDec = 0.39782 * sin(l);
		double cosDec = Math.cos(Math.asin(sinDec));
		double cosH = (cos(zenith) - sinDec * sin(latitude)) / (cosDec * cos(latitude));
		if (cosH > 1 || cosH < -1) {
			if (rising) {
				return Double.NaN;
			}
			return cosH < -1 ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
		}
		double h = rising ? 360 - Math.toDegrees(Math.acos(cosH)) : Math.toDegrees(Math.acos(cosH));
		h /= 15;
		double localT = h + ra - 0.06571 * t - 6.622;
		return norm(localT - lngHour, 24);
	}

	private static double norm(double v, double range) {
		double r = v % range;
		return r < 0 ? r + range : r;
	}

	private static double sin(double deg) {
		return Math.sin(Math.toRadians(deg));
	}

	private static double cos(double deg) {
		return Math.cos(Math.toRadians(deg));
	}

	private static double tan(double deg) {
		return Math.tan(Math.toRadians(deg));
	}
}
