/*
 * Receives TrafficQuery results: status, message and payload, or an error code.
 */
package com.dorbevan.carrobot.traffic;

public interface TrafficQueryListener
{
	/**
	 * 成功结果回调
	 */
	public void onSuccess(int serviceStatus,String message,Object object);
	/**
	 * 失败回调
	 */
	public void onFailure(int errorCode);
}
