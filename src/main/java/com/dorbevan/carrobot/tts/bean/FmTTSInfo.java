/*
 * Builds FmType speech tasks that never carry an SDS task, with the completion listener optional
 * and possibly null.
 */
package com.dorbevan.carrobot.tts.bean;

public class FmTTSInfo extends TTSInfo {

	public FmTTSInfo(String refText) {
		super(null, refText, null);
		setType(TTSType.FmType);
	}

	public FmTTSInfo(String refText, Listener listener) {
		super(null, refText, listener);
		setType(TTSType.FmType);
	}
}
