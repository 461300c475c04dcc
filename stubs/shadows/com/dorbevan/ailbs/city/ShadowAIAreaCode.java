package com.dorbevan.ailbs.city;

import android.content.Context;
import android.graphics.Point;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native library libadcode behind AIAreaCode's native methods (no Android
 * native code runs here): a Robolectric shadow. create() loads the city table
 * adcode/city-centres.csv from the class path (stubs/resources) instead of the binary
 * citycode.dat/idx in dataPath; getAdcode answers the adcode of the nearest city centre, or 0
 * for a point outside China or an unknown handle; translatePointLocal shifts a WGS-84 point to
 * GCJ-02 (the offset Chinese maps use), leaving points outside China as they are.
 */
@Implements(className = "com.dorbevan.ailbs.city.AIAreaCode")
public class ShadowAIAreaCode {
	private static final String TABLE = "adcode/city-centres.csv";
	private static final Map<Long, List<double[]>> tables = new HashMap<>();
	private static long nextHandle = 1;

	@Resetter
	public static synchronized void reset() {
		tables.clear();
		nextHandle = 1;
	}

	/** Returns a handle to the loaded table, or 0 when the table cannot be read. */
	@Implementation
	protected static synchronized long create(Context context, String dataPath) {
		List<double[]> cities = new ArrayList<>();
		InputStream in = ShadowAIAreaCode.class.getClassLoader().getResourceAsStream(TABLE);
		if (in == null) {
			return 0;
		}
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split(",");
				cities.add(new double[] {Long.parseLong(f[0]), Double.parseDouble(f[3]), Double.parseDouble(f[4])});
			}
		} catch (IOException | RuntimeException e) {
			return 0;
		}
		long handle = nextHandle++;
		tables.put(handle, cities);
		return handle;
	}

	@Implementation
	protected static synchronized void destroy(long handle) {
		tables.remove(handle);
	}

	@Implementation
	protected static synchronized long getAdcode(long handle, double lat, double lng) {
		List<double[]> cities = tables.get(handle);
		if (cities == null || outOfChina(lat, lng)) {
			return 0;
		}
		long best = 0;
		double bestDistance = Double.MAX_VALUE;
		for (double[] c : cities) {
			double d = distanceMeters(lat, lng, c[1], c[2]);
			if (d < bestDistance) {
				bestDistance = d;
				best = (long) c[0];
			}
		}
		return best;
	}

	/** Writes the GCJ-02 point into out (x longitude, y latitude, both in 1e-6 degrees); 1 if shifted, 0 if not. */
	@Implementation
	protected static int translatePointLocal(int longitudeE6, int latitudeE6, Point out) {
		double lng = longitudeE6 / 1e6;
		double lat = latitudeE6 / 1e6;
		if (outOfChina(lat, lng)) {
			out.set(longitudeE6, latitudeE6);
			return 0;
		}
		final double a = 6378245.0;
		final double ee = 0.00669342162296594323;
		double dLat = shiftLat(lng - 105.0, lat - 35.0);
		double dLng = shiftLng(lng - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - ee * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
		dLng = (dLng * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
		out.set((int) Math.round((lng + dLng) * 1e6), (int) Math.round((lat + dLat) * 1e6));
		return 1;
	}

	private static boolean outOfChina(double lat, double lng) {
		return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}

	private static double shiftLat(double x, double y) {
		double r = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		r += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		r += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		r += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return r;
	}

	private static double shiftLng(double x, double y) {
		double r = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		r += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		r += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		r += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return r;
	}

	private static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * 6371000.0 * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
