// Stand-in helper for the AMap SDK stand-ins (not an AMap class): reads the small data files under amap/ in stubs/resources, written from this project's callers.
package com.amap.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * The class-path data behind the stand-ins: tab-separated tables (lines starting with # are
 * comments) and amap/standin.properties. Each table is read once.
 */
public final class StandInData {
	private static List<String[]> pois;
	private static List<String[]> facilities;
	private static List<String[]> cities;
	private static Properties properties;

	private StandInData() {
	}

	/** name, type, address, city, latitude, longitude */
	public static synchronized List<String[]> pois() {
		if (pois == null) pois = table("amap/pois.tsv", 6);
		return pois;
	}

	/** broadcast type, camera type, label, speed limit (km/h), latitude, longitude */
	public static synchronized List<String[]> facilities() {
		if (facilities == null) facilities = table("amap/facilities.tsv", 6);
		return facilities;
	}

	/** province, city, package size in bytes, latitude, longitude (the last two may be empty) */
	public static synchronized List<String[]> cities() {
		if (cities == null) cities = table("amap/cities.tsv", 3);
		return cities;
	}

	public static synchronized Properties properties() {
		if (properties == null) {
			properties = new Properties();
			InputStream in = StandInData.class.getClassLoader().getResourceAsStream("amap/standin.properties");
			if (in != null) {
				try {
					properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				} catch (IOException e) {
					throw new IllegalStateException("amap/standin.properties", e);
				} finally {
					close(in);
				}
			}
		}
		return properties;
	}

	/** The city whose centre in amap/cities.tsv is nearest to the point, or null if none has one. */
	public static String nearestCity(double lat, double lon) {
		String best = null;
		double bestDist = Double.MAX_VALUE;
		for (String[] c : cities()) {
			if (c.length < 5 || c[3].isEmpty() || c[4].isEmpty()) continue;
			double d = Geo.distance(lat, lon, Double.parseDouble(c[3]), Double.parseDouble(c[4]));
			if (d < bestDist) {
				bestDist = d;
				best = c[1];
			}
		}
		return best;
	}

	private static List<String[]> table(String name, int minColumns) {
		InputStream in = StandInData.class.getClassLoader().getResourceAsStream(name);
		if (in == null) throw new IllegalStateException("missing stand-in data " + name);
		List<String[]> rows = new ArrayList<String[]>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().isEmpty() || line.startsWith("#")) continue;
				String[] cols = line.split("\t", -1);
				if (cols.length < minColumns) throw new IllegalStateException(name + ": bad line " + line);
				rows.add(cols);
			}
		} catch (IOException e) {
			throw new IllegalStateException(name, e);
		} finally {
			close(in);
		}
		return Collections.unmodifiableList(rows);
	}

	private static void close(InputStream in) {
		try {
			in.close();
		} catch (IOException ignored) {
		}
	}
}
