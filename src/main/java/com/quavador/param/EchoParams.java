/*
 * Collects echo-cancellation settings and serializes them into one JSONObject owned by the
 * instance. Type and enablement come from the global QuavaDorSDK.ECHO_TYPE, and the record channel
 * comes from AIConstant.REC_CHANNEL, so every instance shares those values. Only the wave path is
 * settable; frame length, backN, time, filter length and overlay time keep their field defaults.
 * toString rebuilds the JSON each time it is called.
 */
package com.quavador.param;

import com.quavador.QuavaDorSDK;
import com.quavador.common.AIConstant;
import com.quavador.common.JSONUtil;

import org.json.JSONObject;

/**
 * 回音消除参数解析类
 * 
 */
public class EchoParams {

	public static final String KEY_TIME 			= "time";
	public static final String KEY_FILTER_LEN 		= "filterLen";
	public static final String KEY_WAVE_PATH 		= "wavePath";
	public static final String KEY_BACKN 			= "backN";
	public static final String KEY_FRAME_LEN 		= "frameLen";
	public static final String KEY_REC_CHEANNL      = "recChannel";
	public static final String KEY_OVERLAY_TIME      = "overlayTime";
	public static final String KEY_ECHO 			= "echo";
	public static final String KEY_TYPE 			= "type";

	/**
	 * The same object is refilled by every toJSON call, so callers receive this instance's single
	 * object rather than a fresh copy each time.
	 */
	private JSONObject JSON = new JSONObject();
	private String wavePath;
	private int frameLen= 512;
	private int backN = 50;
	private int time = 500;
	private int filterLen = 2048;
	private int overlayTime = 2000;

	/**
	 * The type is read from the global QuavaDorSDK.ECHO_TYPE, not from this instance, so every
	 * EchoParams reports the same value.
	 */
	public int getType() {
		return QuavaDorSDK.ECHO_TYPE;
	}

	public String getWavePath() {
		return wavePath;
	}

	/**
	 * 设置回录音的存储路径
	 * @param file 回录音的存储路径
	 */
	public void setWavePath(String file) {
		this.wavePath = file;
	}

	public boolean isEchoEnable() {
		// Any nonzero ECHO_TYPE, for example 1 or 2, counts as enabled; only 0 means off.
		return QuavaDorSDK.ECHO_TYPE != 0;
	}

	public JSONObject toJSON() {
		// ECHO_TYPE and REC_CHANNEL are read at call time, so a later change to either global
		// shows up in the next toJSON output.
		JSONUtil.putQuietly(JSON, KEY_TYPE, QuavaDorSDK.ECHO_TYPE);
		JSONUtil.putQuietly(JSON, KEY_WAVE_PATH, wavePath);
		JSONUtil.putQuietly(JSON, KEY_BACKN, backN);
		JSONUtil.putQuietly(JSON, KEY_FILTER_LEN, filterLen);
		JSONUtil.putQuietly(JSON, KEY_FRAME_LEN, frameLen);
		JSONUtil.putQuietly(JSON, KEY_TIME, time);
		JSONUtil.putQuietly(JSON, KEY_OVERLAY_TIME, overlayTime);
		JSONUtil.putQuietly(JSON, KEY_REC_CHEANNL, AIConstant.REC_CHANNEL);
		return JSON;
	}

	@Override
	public String toString() {
		return toJSON().toString();
	}
}
