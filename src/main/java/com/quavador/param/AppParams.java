/*
 * Holds the user id, device id and device info an app reports, and writes the values that are set
 * into one JSON object.
 */
package com.quavador.param;

import com.quavador.common.JSONUtil;

import org.json.JSONObject;

/**
 * 应用参数：用户Id、设备Id与设备信息
 */
public class AppParams {

	public static final String KEY_USER_ID		= "userId";
	public static final String KEY_DEVICE_ID		= "deviceId";
	public static final String KEY_DEVICE_INFO	= "deviceInfo";

	private String userId;
	private String deviceId;
	/**
	 * The setter stores the caller's object itself, and toJSON puts that same object into the
	 * result. Later changes to it therefore show up in the output.
	 */
	private JSONObject deviceInfo;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setDeviceInfo(JSONObject deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	/**
	 * Unset values are left out.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		JSONUtil.putQuietly(json, KEY_USER_ID, userId);
		JSONUtil.putQuietly(json, KEY_DEVICE_ID, deviceId);
		JSONUtil.putQuietly(json, KEY_DEVICE_INFO, deviceInfo);
		return json;
	}
}
