/*
 * Process-wide recording flag: onRecorderStart and onRecorderStop set it and isRecording reads it,
 * while getInstance builds the single instance with double-checked locking on a volatile field.
 */
package com.dorbevan.carrobot.ui.screen.manager;

public class MicManager {
	private volatile static MicManager mMicManager;
	private boolean recording = false;

	private MicManager() {

	}

	public static MicManager getInstance() {
		if (mMicManager == null) {
			synchronized (MicManager.class) {
				if (mMicManager == null) {
					mMicManager = new MicManager();
				}
			}
		}
		return mMicManager;
	}
	
	public void onRecorderStart() {
		recording = true;
	}
	
	public void onRecorderStop() {
		recording = false;
	}
	
	public boolean isRecording() {
		return recording;
	}
}
