/*
 * Builds a general-purpose speech task tagged CommType, keeping the caller's SDS task, text and
 * listener.
 */
package com.dorbevan.carrobot.tts.bean;

import com.dorbevan.carrobot.sds.task.SdsTask;

/** 通用语音播报任务
 * 
 */
public class CommTTSInfo extends TTSInfo {

	public CommTTSInfo(SdsTask task, String refText, Listener listener) {
		super(task, refText, listener);
		setType(TTSType.CommType);
	}
}
