/*
 * Holds the engine type and the VAD and volume switches, all on and "cloud" by default, and
 * returns them as a new map on each call.
 */
package com.quavador.param;

import java.util.HashMap;
import java.util.Map;

/**
 * 通用参数：引擎类型（cloud/native）、VAD与音量开关，放在请求JSON的顶层
 */
public class CommonParams {

	public static final String KEY_TYPE			= "type";
	public static final String KEY_VAD_ENABLE		= "vadEnable";
	public static final String KEY_VOLUME_ENABLE	= "volumeEnable";

	private String type = "cloud";
	private boolean vadEnable = true;
	private boolean volumeEnable = true;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean getVadEnable() {
		return vadEnable;
	}

	public void setVadEnable(boolean vadEnable) {
		this.vadEnable = vadEnable;
	}

	public boolean isVolumeEnable() {
		return volumeEnable;
	}

	public void setVolumeEnable(boolean volumeEnable) {
		this.volumeEnable = volumeEnable;
	}

	/**
	 * Booleans go out as 1 or 0.
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(KEY_TYPE, type);
		// The map holds Integer 1 or 0 here, not Boolean, so a reader must compare numbers.
		map.put(KEY_VAD_ENABLE, vadEnable ? 1 : 0);
		map.put(KEY_VOLUME_ENABLE, volumeEnable ? 1 : 0);
		return map;
	}
}
