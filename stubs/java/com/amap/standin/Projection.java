// Stand-in helper for the AMap SDK stand-ins (not an AMap class): the Web Mercator projection the stand-in map draws with, written from this project's callers.
package com.amap.standin;

/**
 * Maps {latitude, longitude} to view pixels for a camera: the target sits at the given screen
 * point, 256 * 2^zoom pixels span the world, and the map is turned so that the camera bearing
 * points up.
 */
public final class Projection {
	private final double scale, cx, cy, tx, ty, cos, sin;
	public final float bearing;

	public Projection(double lat, double lon, double zoom, float bearing, double screenX, double screenY) {
		this.scale = 256 * Math.pow(2, zoom);
		this.cx = screenX;
		this.cy = screenY;
		this.tx = wx(lon);
		this.ty = wy(lat);
		this.bearing = bearing;
		this.cos = Math.cos(Math.toRadians(bearing));
		this.sin = Math.sin(Math.toRadians(bearing));
	}

	private static double wx(double lon) {
		return (lon + 180) / 360;
	}

	private static double wy(double lat) {
		double s = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, lat))));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	public float[] toScreen(double lat, double lon) {
		double dx = (wx(lon) - tx) * scale, dy = (wy(lat) - ty) * scale;
		return new float[]{(float) (cx + dx * cos + dy * sin), (float) (cy - dx * sin + dy * cos)};
	}

	/** {latitude, longitude} under a view pixel. */
	public double[] fromScreen(double x, double y) {
		double rx = x - cx, ry = y - cy;
		double dx = rx * cos - ry * sin, dy = rx * sin + ry * cos;
		double wx = tx + dx / scale, wy = ty + dy / scale;
		double lon = wx * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
		return new double[]{lat, lon};
	}

	/** Zoom at which the world-size extent (0..1) spans the given pixels. */
	public static double zoomFor(double worldExtent, double pixels) {
		return Math.log(pixels / (256 * Math.max(worldExtent, 1e-12))) / Math.log(2);
	}

	/** World-size extents {x, y} (0..1) of a box given by two corners. */
	public static double[] extent(double lat1, double lon1, double lat2, double lon2) {
		return new double[]{Math.abs(wx(lon2) - wx(lon1)), Math.abs(wy(lat2) - wy(lat1))};
	}
}
