/*
 * Builds TipType speech tasks for playback without an SDS task; the task is always null and the
 * listener is optional.
 */
package com.dorbevan.carrobot.tts.bean;

/** 提示音TTS播报任务
 * 
 */
public class TipTTSInfo extends TTSInfo {

	public TipTTSInfo(String refText) {
		super(null, refText, null);
		setType(TTSType.TipType);
	}

	public TipTTSInfo(String refText, Listener listener) {
		super(null, refText, listener);
		setType(TTSType.TipType);
	}
}
