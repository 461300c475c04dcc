// Stand-in for the AMap navigation SDK class of this name, written from this project's callers.
package com.amap.api.navi.model;

/** A road facility (camera, speed limit) near the car in aimless mode. */
public class AMapNaviTrafficFacilityInfo {
	private final int broadcastType;
	private final int distance;
	private final double coorX;
	private final double coorY;
	private final int limitSpeed;

	public AMapNaviTrafficFacilityInfo(int broadcastType, int distance, double longitude, double latitude, int limitSpeed) {
		this.broadcastType = broadcastType;
		this.distance = distance;
		this.coorX = longitude;
		this.coorY = latitude;
		this.limitSpeed = limitSpeed;
	}

	public int getBroadcastType() {
		return broadcastType;
	}

	/** Metres from the car. */
	public int getDistance() {
		return distance;
	}

	/** Longitude. */
	public double getCoorX() {
		return coorX;
	}

	/** Latitude. */
	public double getCoorY() {
		return coorY;
	}

	/** km/h, 0 if none. */
	public int getLimitSpeed() {
		return limitSpeed;
	}
}
