// Stand-in for the AMap navigation SDK class of this name, written from this project's callers.
package com.amap.api.navi.model;

/**
 * The live guidance state that AMapNavi sends with each onNaviInfoUpdate. Distances are metres,
 * times seconds; the stand-in engine fills it through the constructor.
 */
public class NaviInfo {
	private final int naviType;
	private final NaviLatLng coord;
	private final int direction;
	private final int curStep, curLink, curPoint;
	private final String currentRoadName, nextRoadName;
	private final int iconType;
	private final int curStepRetainDistance, curStepRetainTime;
	private final int pathRetainDistance, pathRetainTime;
	private final NaviLatLng cameraCoord;
	private final int cameraDistance, cameraType, limitSpeed;
	private final int serviceAreaDistance;

	public NaviInfo(int naviType, NaviLatLng coord, int direction, int curStep, int curLink, int curPoint,
			String currentRoadName, String nextRoadName, int iconType,
			int curStepRetainDistance, int curStepRetainTime, int pathRetainDistance, int pathRetainTime,
			NaviLatLng cameraCoord, int cameraDistance, int cameraType, int limitSpeed, int serviceAreaDistance) {
		this.naviType = naviType;
		this.coord = coord;
		this.direction = direction;
		this.curStep = curStep;
		this.curLink = curLink;
		this.curPoint = curPoint;
		this.currentRoadName = currentRoadName;
		this.nextRoadName = nextRoadName;
		this.iconType = iconType;
		this.curStepRetainDistance = curStepRetainDistance;
		this.curStepRetainTime = curStepRetainTime;
		this.pathRetainDistance = pathRetainDistance;
		this.pathRetainTime = pathRetainTime;
		this.cameraCoord = cameraCoord;
		this.cameraDistance = cameraDistance;
		this.cameraType = cameraType;
		this.limitSpeed = limitSpeed;
		this.serviceAreaDistance = serviceAreaDistance;
	}

	/** AMapNavi.GPSNaviMode or AMapNavi.EmulatorNaviMode. */
	public int getNaviType() {
		return naviType;
	}

	public NaviLatLng getCoord() {
		return coord;
	}

	/** Heading in degrees clockwise from north. */
	public int getDirection() {
		return direction;
	}

	public int getCurStep() {
		return curStep;
	}

	public int getCurLink() {
		return curLink;
	}

	/** Index in the current step's coordinates of the last point passed. */
	public int getCurPoint() {
		return curPoint;
	}

	public String getCurrentRoadName() {
		return currentRoadName;
	}

	public String getNextRoadName() {
		return nextRoadName;
	}

	/** The manoeuvre at the end of the current step (0..23). */
	public int getIconType() {
		return iconType;
	}

	public int getCurStepRetainDistance() {
		return curStepRetainDistance;
	}

	public int getCurStepRetainTime() {
		return curStepRetainTime;
	}

	public int getPathRetainDistance() {
		return pathRetainDistance;
	}

	public int getPathRetainTime() {
		return pathRetainTime;
	}

	/** The next camera ahead on the path, or null. */
	public NaviLatLng getCameraCoord() {
		return cameraCoord;
	}

	public int getCameraDistance() {
		return cameraDistance;
	}

	/** 0 for a speed camera, which also sets the limit; other values for other cameras. */
	public int getCameraType() {
		return cameraType;
	}

	/** km/h, 0 when no limit is known. */
	public int getLimitSpeed() {
		return limitSpeed;
	}

	/** -1: no service area ahead is known. */
	public int getServiceAreaDistance() {
		return serviceAreaDistance;
	}
}
