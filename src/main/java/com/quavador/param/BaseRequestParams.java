package com.quavador.param;

import com.quavador.common.JSONUtil;

import org.json.JSONObject;

/**
 * 请求参数基类
 * <p>
 * reqJson is the "request" block the engine receives; coreType, res and version go into it, and the
 * subclasses add their own keys before toJSON. A (shallow) clone shares it.
 * </p>
 */
public class BaseRequestParams {

	public static final String KEY_CORE_TYPE	= "coreType";
	public static final String KEY_RES		= "res";
	public static final String KEY_VERSION	= "version";
	public static final String KEY_REQUEST	= "request";

	protected String tag;
	protected JSONObject reqJson = new JSONObject();

	/**
	 * By default a request records from the microphone and stops recording at the end of speech.
	 */
	private boolean useRecorder = true;
	private boolean autoStopRecorder = true;

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * 设置引擎内核类型，如cn.asr.rec
	 */
	public void setCoreType(String coreType) {
		JSONUtil.putQuietly(reqJson, KEY_CORE_TYPE, coreType);
	}

	/**
	 * 设置请求所用的资源名
	 */
	public void setRes(String res) {
		JSONUtil.putQuietly(reqJson, KEY_RES, res);
	}

	public void setVersion(String version) {
		JSONUtil.putQuietly(reqJson, KEY_VERSION, version);
	}

	/**
	 * 是否使用内部录音机
	 */
	public void setUseRecorder(boolean useRecorder) {
		this.useRecorder = useRecorder;
	}

	public boolean isUseRecorder() {
		return useRecorder;
	}

	/**
	 * 检测到语音结束（或唤醒成功）后是否自动停止录音
	 */
	public void setAutoStopRecorder(boolean autoStopRecorder) {
		this.autoStopRecorder = autoStopRecorder;
	}

	public boolean isAutoStopRecorder() {
		return autoStopRecorder;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		JSONUtil.putQuietly(json, KEY_REQUEST, reqJson);
		return json;
	}

	@Override
	public String toString() {
		return toJSON().toString();
	}
}
