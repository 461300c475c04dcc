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
	 * 定位状态、服务状态变更.
	 * @param status 定位状态码
	 */
	void onStatusChanged(int status);

	/**
	 * 错误.
	 *
	 * @param error the error
	 */
	void onLocationError(int error);

}
