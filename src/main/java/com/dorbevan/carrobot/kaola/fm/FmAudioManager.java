/*
 * Steps the music stream's volume up or down by a quarter of that stream's maximum, through the
 * system AudioManager, and shows the system volume UI. The no-argument constructor gets the
 * service from the application instance.
 */
package com.dorbevan.carrobot.kaola.fm;

import android.content.Context;
import android.media.AudioManager;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.LauncherApplication;

public class FmAudioManager {
	private boolean muted = false;
	private boolean ducked = false;
	private int savedVolume = 0;

	private AudioManager audioManager;

	public FmAudioManager() {
		audioManager = (AudioManager) LauncherApplication.getInstance()
				.getSystemService(Context.AUDIO_SERVICE);
	}

	public FmAudioManager(Context context) {
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
	}

	private int getStreamVolume() {
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	private int getStreamMaxVolume() {
		return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	public void raiseVolume() {

		// The step is truncated to an int: with a maximum of 15 it is (int) 3.75 = 3, so volume 10
		// becomes 13.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				getStreamVolume()
						+ (int) (getStreamMaxVolume() * 0.25f),
				AudioManager.FLAG_SHOW_UI);
		AILog.d("FmAudioManager", "raiseVolume");
	}

	public void lowerVolume() {
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				getStreamVolume()
						- (int) (getStreamMaxVolume() * 0.25f),
				AudioManager.FLAG_SHOW_UI);
		AILog.d("FmAudioManager", "lowerVolume");
	}
}
