/*
 * Builds NaviType speech tasks; the shorter constructors chain into the three-argument one and
 * pass null for the missing SDS task and listener.
 */
package com.dorbevan.carrobot.tts.bean;

import com.dorbevan.carrobot.sds.task.SdsTask;

/** 导航语音播报任务
 * 
 */
public class NaviTTSInfo extends TTSInfo {

	public NaviTTSInfo(String refText) {
		this(null, refText);
	}

	public NaviTTSInfo(SdsTask task, String refText) {
		this(task, refText, null);
	}

	public NaviTTSInfo(SdsTask task, String refText, Listener listener) {
		super(task, refText, listener);
		setType(TTSType.NaviType);
	}
}
