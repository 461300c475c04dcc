/*
 * Callbacks AIAudioRecorder invokes: onRecordStarted and onRecordStopped with the session id,
 * onBufferReceived from the read thread, and onException on failures.
 */
package com.quavador.audio;

import com.quavador.AIError;

/**
 * 录音回调接口
 */
public interface AIRecordListener {

	/**
	 * 接收新的buff
	 * 
	 * @param buffer
	 */
	void onBufferReceived(long id, byte[] buffer, int size);

	void onException(AIError error);

	void onRecordStarted(long id);

	void onRecordStopped(long id);

	void onRecordReleased();

}
