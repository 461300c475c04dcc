package com.dorbevan.carrobot.ui.navigation;

import com.amap.api.maps.MapView;
import com.dorbevan.ailbs.bean.GeoPoint;
import com.dorbevan.ailbs.navi.bean.NaviInfo;

/**
 * Receives map readiness and navigation state, mode, distance and heading changes.
 */
public interface NaviCallback {
	
	void onMapReady(MapView mapView, boolean isNavigation);

	void onNaviStateChanged(GeoPoint location, int i, NaviInfo naviInfo);

	void  onModeChanged(boolean isNavigation, boolean isDayMode, int naviType);

	void onDistanceChanged(float distance);

	void onAngleChanged(float angle);
}
