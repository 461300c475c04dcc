/*
 * Describes an on-device dialog request with core type "cn.sds" that uses no recorder; the caller
 * supplies input JSON, a message id and a reset flag. toJSON writes msgID and data into the
 * inherited reqJson, adds "reset" = 1 only when the flag is set, and then defers to the parent's
 * toJSON. clone returns the parent's clone result, or null if that throws
 * CloneNotSupportedException.
 */
package com.quavador.param;

import com.quavador.common.JSONUtil;
import com.quavador.speech.SpeechParams;

import org.json.JSONObject;

/**
 * 本地语义理解参数类
 * 
 */
public class LocalDialogParams extends SpeechParams implements Cloneable{

	private static final String KEY_RESET = "reset";
	private static final String KEY_MSG_ID = "msgID";
	private static final String KEY_DATA = "data";
	public static final String TAG = "LocalDialogParams";

	private boolean isReset = false;
	/**
	 * Holds the caller's JSONObject by reference; it is not copied when set.
	 */
	private JSONObject data;
	private int msgId;

	public LocalDialogParams() {
		setCoreType("cn.sds");
		setType("native");
		setTag(TAG);
		setUseRecorder(false);
	}

	/**
	 * 设置是否重置
	 */
	public void setIsReset(boolean isReset) {
		this.isReset = isReset;
	}

	/**
	 * 设置输入数据
	 * @param data 输入数据
	 */
	public void setData(JSONObject data) {
		this.data = data;
	}

	/**
	 * 设置消息id
	 * @param msgId 消息id
	 */
	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	@Override
	public JSONObject toJSON() {
		if (isReset) {
			JSONUtil.putQuietly(reqJson, KEY_RESET, 1);
		} else {
			// Removing the key matters because reqJson persists between calls. Without it, a
			// request sent after one with reset would still carry reset=1.
			JSONUtil.removeQuietly(reqJson, KEY_RESET);
		}
		JSONUtil.putQuietly(reqJson, KEY_MSG_ID, msgId);
		JSONUtil.putQuietly(reqJson, KEY_DATA, data);
		return super.toJSON();
	}

	@Override
	public Object clone() {
		// Stays null if cloning fails, because the exception is only printed, so callers must
		// handle a null result.
		Object cloneParam = null;
		try {
			cloneParam = super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return cloneParam;
	}	
}
