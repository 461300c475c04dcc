/*
 * Builds an EDogType speech task that never has a listener; the one-argument constructor also
 * leaves the SDS task null.
 */
package com.dorbevan.carrobot.tts.bean;

import com.dorbevan.carrobot.sds.task.SdsTask;

/** 电子狗语音播报任务
 * 
 */
public class EDogTTSInfo extends TTSInfo {
	
	public EDogTTSInfo(String content) {
		this(null, content);
	}

	public EDogTTSInfo(SdsTask task, String refText) {
		super(task, refText, null);
		setType(TTSType.EDogType);
	}
}
