/*
 * Contract for a recorder started with a listener, stopped and released, and queried for state and
 * format; AIAudioRecorder has similar operations under other names without declaring it.
 */
package com.quavador.audio;

import com.quavador.AISampleRate;

public interface IAudioRecorder {

	/**
	 * 当前是否处于录音状态
	 * 
	 * @return
	 */
	public boolean isRecording();

	/**
	 * 开始录音
	 * 
	 * @param listener
	 *            录音监听接口
	 * @return
	 */
	public long startRecorder(AIRecordListener listener);

	/**
	 * 停止录音
	 */
	public void stopRecorder();

	/**
	 * 释放录音资源
	 */
	public void releaseRecorder();

	public AISampleRate getSampleRate();

	public int getAudioChannel();

	public int getAudioEncoding();

}
