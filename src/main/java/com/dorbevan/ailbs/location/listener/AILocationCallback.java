package com.dorbevan.ailbs.location.listener;

import com.dorbevan.ailbs.location.data.AILocation;

/**
 * <pre>
 * description : 定位状态监听器
 *
 * </pre>
 *
 */
public interface AILocationCallback {

	/**
	 * 定位成功.
	 *
	 * @param location the location
	 */
	void onLocationChanged(AILocation location);

	/**
	 * 定位状态、服务状态变更 (GPS: 0 enabled, 1 disabled, 2 fix acquired, 3 fix lost).
	 * @param status 定位状态码
	 */
	void onStatusChanged(int status);

	/**
	 * 卫星数变更.
	 *
	 * @param satellite the number of satellites in use
	 */
	void onSatelliteChanged(int satellite);

}
