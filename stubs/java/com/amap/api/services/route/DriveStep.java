// Stand-in for the AMap search SDK class of this name, written from this project's callers.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class DriveStep {
	private final List<LatLonPoint> polyline;
	private final String road;
	private final float distance;

	DriveStep(List<LatLonPoint> polyline, String road, float distance) {
		this.polyline = polyline;
		this.road = road;
		this.distance = distance;
	}

	public List<LatLonPoint> getPolyline() {
		return polyline;
	}

	public String getRoad() {
		return road;
	}

	/** Metres. */
	public float getDistance() {
		return distance;
	}
}
