// Stand-in for the AMap navigation SDK class of this name, written from this project's callers.
package com.amap.api.navi.model;

/** Trip figures sent with onArriveDestination(AMapNaviStaticInfo); the project only logs it. */
public class AMapNaviStaticInfo {
	private final int drivenDistance;
	private final int drivenTime;
	private final int overspeedCount;

	public AMapNaviStaticInfo(int drivenDistance, int drivenTime, int overspeedCount) {
		this.drivenDistance = drivenDistance;
		this.drivenTime = drivenTime;
		this.overspeedCount = overspeedCount;
	}

	@Override
	public String toString() {
		return "AMapNaviStaticInfo{distance=" + drivenDistance + " m, time=" + drivenTime + " s, overspeed=" + overspeedCount + "}";
	}
}
