// Stand-in for the AMap navigation SDK class of this name, written from this project's callers.
package com.amap.api.navi.model;

import java.util.List;

/** A stretch of one road inside a step. */
public class AMapNaviLink {
	private final List<NaviLatLng> coords;
	private final String roadName;
	private final int length;
	private final int time;
	private final boolean trafficLights;

	public AMapNaviLink(List<NaviLatLng> coords, String roadName, int length, int time, boolean trafficLights) {
		this.coords = coords;
		this.roadName = roadName;
		this.length = length;
		this.time = time;
		this.trafficLights = trafficLights;
	}

	public List<NaviLatLng> getCoords() {
		return coords;
	}

	public String getRoadName() {
		return roadName;
	}

	/** Metres. */
	public int getLength() {
		return length;
	}

	/** Seconds. */
	public int getTime() {
		return time;
	}

	public boolean getTrafficLights() {
		return trafficLights;
	}
}
