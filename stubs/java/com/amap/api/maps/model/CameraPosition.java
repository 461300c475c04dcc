// Stand-in for the AMap map SDK class of this name, written from this project's callers.
package com.amap.api.maps.model;

/** Where the map looks: target, zoom level, tilt and bearing (degrees clockwise from north). */
public class CameraPosition {
	public final LatLng target;
	public final float zoom;
	public final float tilt;
	public final float bearing;

	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}

	public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
		return new CameraPosition(target, zoom, 0, 0);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CameraPosition)) return false;
		CameraPosition c = (CameraPosition) o;
		return target.equals(c.target) && Float.compare(zoom, c.zoom) == 0 && Float.compare(tilt, c.tilt) == 0
				&& Float.compare(bearing, c.bearing) == 0;
	}

	@Override
	public int hashCode() {
		return ((target.hashCode() * 31 + Float.floatToIntBits(zoom)) * 31 + Float.floatToIntBits(tilt)) * 31 + Float.floatToIntBits(bearing);
	}

	@Override
	public String toString() {
		return "CameraPosition{" + target + ", zoom=" + zoom + ", tilt=" + tilt + ", bearing=" + bearing + "}";
	}
}
