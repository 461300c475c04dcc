// Stand-in helper for the AMap SDK stand-ins (not an AMap class): the device position that location and navigation report, written from this project's callers.
package com.amap.standin;

/**
 * This machine has no GPS. The position comes from the system property amap.location
 * ("latitude,longitude", GCJ-02), else from location= in amap/standin.properties. It is read on
 * every call, so changing the property moves the device.
 */
public final class Position {
	public static final String PROPERTY = "amap.location";

	private Position() {
	}

	/** {latitude, longitude} */
	public static double[] current() {
		String value = System.getProperty(PROPERTY);
		if (value == null || value.trim().isEmpty()) {
			value = StandInData.properties().getProperty("location");
		}
		if (value == null) throw new IllegalStateException("no " + PROPERTY + " and no location in amap/standin.properties");
		String[] parts = value.split(",");
		if (parts.length != 2) throw new IllegalArgumentException(PROPERTY + " must be latitude,longitude: " + value);
		return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
	}
}
