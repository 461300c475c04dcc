// Stand-in for the AMap navigation SDK class of this name, written from this project's callers.
package com.amap.api.navi.model;

/** The car position sent with onLocationChange; the project's listeners only receive it. */
public class AMapNaviLocation {
	private final NaviLatLng coord;
	private final float speed;
	private final float bearing;
	private final long time;

	public AMapNaviLocation(NaviLatLng coord, float speed, float bearing, long time) {
		this.coord = coord;
		this.speed = speed;
		this.bearing = bearing;
		this.time = time;
	}

	@Override
	public String toString() {
		return "AMapNaviLocation{" + coord + ", " + speed + " km/h, " + bearing + " deg, t=" + time + "}";
	}
}
