/*
 * Declares the contract that PlayerManager drives. A subclass plays a music item, then reports
 * readiness, progress as a fraction and completion through the PlayerListener it receives at
 * construction.
 */
package com.dorbevan.carrobot.fm.player;

import android.content.Context;

import com.dorbevan.carrobot.fm.bean.BaseMusicInfo;

import java.util.Timer;

public abstract class BasePlayer {
	public interface PlayerListener {
		public void onReady();

		public void onProgressStr(float progress);

		public void onComplete(int duration);
	}

	protected PlayerListener listener;
	protected Context context;
	protected Timer timer = new Timer();

	public BasePlayer(Context context, PlayerListener listener) {
		this.listener = listener;
		// The application context is kept so the player does not hold on to a short-lived caller
		// context.
		this.context = context.getApplicationContext();
		this.context.getMainLooper();

	}

	public abstract void setVolume(float volume, float balance);

	public abstract boolean resume();

	public abstract boolean pause();

	public abstract void stop();

	public abstract void start();

	public abstract void release();

	public abstract void play(BaseMusicInfo info);

	@Override
	public String toString() {
		return super.toString();
	}

}
