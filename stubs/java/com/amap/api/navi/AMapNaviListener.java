// Stand-in for the AMap navigation SDK class of this name, written from this project's callers.
package com.amap.api.navi;

import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviStaticInfo;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.autonavi.tbt.NaviStaticInfo;
import com.autonavi.tbt.TrafficFacilityInfo;

/** Engine events; the project's implementers override all of these. */
public interface AMapNaviListener {
	void onInitNaviFailure();

	void onInitNaviSuccess();

	void onStartNavi(int type);

	void onTrafficStatusUpdate();

	void onLocationChange(AMapNaviLocation location);

	/** type 8 is an alarm (overspeed); other texts are guidance. */
	void onGetNavigationText(int type, String text);

	void onEndEmulatorNavi();

	void onArriveDestination();

	void onArriveDestination(NaviStaticInfo info);

	void onArriveDestination(AMapNaviStaticInfo info);

	void onCalculateRouteSuccess();

	void onCalculateRouteFailure(int errorCode);

	void onCalculateMultipleRoutesSuccess(int[] routeIds);

	void onReCalculateRouteForYaw();

	void onReCalculateRouteForTrafficJam();

	void onArrivedWayPoint(int wayId);

	void onGpsOpenStatus(boolean enabled);

	void onNaviInfoUpdated(AMapNaviInfo info);

	void onNaviInfoUpdate(NaviInfo info);

	void OnUpdateTrafficFacility(TrafficFacilityInfo info);

	void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo info);

	void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] infos);

	void showCross(AMapNaviCross cross);

	void hideCross();

	/** drawBack: lane shapes, 0x0f-terminated; drawFront: the highlighted arrow per lane or 0x0f. */
	void showLaneInfo(AMapLaneInfo[] laneInfos, byte[] drawBack, byte[] drawFront);

	void hideLaneInfo();

	void notifyParallelRoad(int type);

	void updateAimlessModeStatistics(AimLessModeStat stat);

	void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo info);
}
