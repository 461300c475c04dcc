package com.dorbevan.carrobot.ui.navigation;

import com.amap.api.maps.MapView;
import com.dorbevan.ailbs.bean.GeoPoint;
import com.dorbevan.ailbs.navi.bean.NaviInfo;

/**
 * Receives the navigation map's changes: whole-path view on or off, the car's state, the next
 * camera (shown or not, newly added, distance), the speed limit and the heading.
 */
public interface NaviCallback {
	
	void onModeChanged(MapView mapView, boolean isWholePath);

	void onNaviStateChanged(GeoPoint location, int heading, NaviInfo naviInfo);

	void onDistanceChanged(boolean hasCamera, boolean added, int distance);

	void onLimitSpeedChanged(float limitSpeed);

	void onAngleChanged(float angle);
}
