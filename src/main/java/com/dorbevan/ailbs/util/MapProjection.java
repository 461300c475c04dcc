/*
 * Converts between latitude/longitude and Web Mercator pixel coordinates on a square map whose
 * side is 256 pixels, doubled for each zoom level. toPixel clamps its input to the projectable
 * range and rounds to a pixel inside the map, while fromPixel applies the inverse formulas without
 * clamping or rounding.
 */
package com.dorbevan.ailbs.util;

import android.graphics.Point;

import com.dorbevan.ailbs.bean.GeoPoint;

public class MapProjection {
	private static final double MAX_LATITUDE = 85.0511287798;
	private static final double EARTH_RADIUS = 6.378137E06;
	private static final double EARTH_CIRCUMFERENCE = 4.007501668557849E07;
	private static final double MAX_MERCATOR_VALUE = 2.0037508342789244E07;

	public static double clamp(double value, double min, double max) {
		return Math.min(Math.max(value, min), max);
	}
	
	// Web Mercator: latitude/longitude to pixel coordinates at the given zoom level
	public static Point toPixel(double latitude, double longitude, int zoom) {
		Point pxPoint = new Point();		
		double lat = clamp(latitude, -MAX_LATITUDE, MAX_LATITUDE) * Math.PI / 180.0;
		double lon = clamp(longitude, -180.0, 180.0) * Math.PI / 180.0;
		double sinLat = Math.sin(lat);
		double my = 3.189068E06 * Math.log((1.0 + sinLat) / (1.0 - sinLat));
		
		// Map side in pixels: zoom 0 gives 256 and zoom 3 gives 2048; mpp below is metres per
		// pixel at that size.
		long mapSize = 256L << zoom;
		double mpp = EARTH_CIRCUMFERENCE / mapSize;
		
		// Adding 0.5 before the int cast rounds to the nearest pixel, and the clamp keeps the
		// result in 0..mapSize-1. For longitude 0 at zoom 0, mpp is the circumference over 256 and
		// MAX_MERCATOR_VALUE is half the circumference, so x = 128 + 0.5, which truncates to 128.
		pxPoint.x = (int) clamp((lon * EARTH_RADIUS + MAX_MERCATOR_VALUE) / mpp + 0.5, 0.0, mapSize - 1L);
		pxPoint.y = (int) clamp((MAX_MERCATOR_VALUE - my) / mpp + 0.5, 0.0, mapSize - 1L);
		
		return pxPoint;
	}
	
	// Web Mercator: pixel coordinates at the given zoom level to latitude/longitude
	public static GeoPoint fromPixel(long pxX, long pxY, int zoom) {
		GeoPoint geoPoint = new GeoPoint();
		double mpp = EARTH_CIRCUMFERENCE / ((1 << zoom) * 256);
		geoPoint.setLatitude(1.5707963267948966 - Math.atan(Math.exp(-(MAX_MERCATOR_VALUE - mpp * pxY) / EARTH_RADIUS)) * 2.0);
		geoPoint.setLatitude(geoPoint.getLatitude() * 57.29577951308232);
		
		// Inverse of the x formula in toPixel: pixel 128 at zoom 0 gives 128 * mpp -
		// MAX_MERCATOR_VALUE = 0, so longitude 0.
		geoPoint.setLongitude((pxX * mpp - MAX_MERCATOR_VALUE) / EARTH_RADIUS);
		geoPoint.setLongitude(geoPoint.getLongitude() * 57.29577951308232);
		
		return geoPoint;
	}
}
