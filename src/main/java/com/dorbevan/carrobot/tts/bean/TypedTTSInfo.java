/*
 * Builds a speech task whose type is passed in by the caller instead of being fixed, so any
 * TTSType, or null, can be set.
 */
package com.dorbevan.carrobot.tts.bean;

import com.dorbevan.carrobot.sds.task.SdsTask;

/** 包含任务类型的语音播报任务
 * 
 */
public class TypedTTSInfo extends TTSInfo {

	public TypedTTSInfo(TTSType type, SdsTask task, String refText, Listener listener) {
		super(task, refText, listener);
		setType(type);
	}

}
