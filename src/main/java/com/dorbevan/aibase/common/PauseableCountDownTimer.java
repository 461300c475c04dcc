package com.dorbevan.aibase.common;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A count-down that can be paused and resumed, its callbacks on the main thread. startTimer(id)
 * calls onStart and then onTick(millis left) every interval; at the end onFinish(id) gets the id
 * the timer was started with.
 */
public abstract class PauseableCountDownTimer {

	private final long millisInFuture;
	private final long countDownInterval;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private String downId;
	private long stopTimeInFuture;
	private long millisLeftWhenPaused;
	private boolean running;
	private boolean paused;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			long left = stopTimeInFuture - SystemClock.elapsedRealtime();
			if (left <= 0) {
				running = false;
				onFinish(downId);
				return;
			}
			onTick(left);
			handler.postDelayed(this, Math.min(countDownInterval, left));
		}
	};

	public PauseableCountDownTimer(long millisInFuture, long countDownInterval) {
		this.millisInFuture = millisInFuture;
		this.countDownInterval = countDownInterval;
	}

	public abstract void onTick(long millisUntilFinished);

	public abstract void onFinish(String downId);

	public abstract void onStart();

	public abstract void onPaused();

	public abstract void onResumed();

	public abstract void onCanceled();

	/** Starts (or restarts) the full count-down. */
	public synchronized void startTimer(String downId) {
		handler.removeCallbacks(tick);
		this.downId = downId;
		running = true;
		paused = false;
		onStart();
		stopTimeInFuture = SystemClock.elapsedRealtime() + millisInFuture;
		handler.post(tick);
	}

	public synchronized void cancelTimer() {
		handler.removeCallbacks(tick);
		running = false;
		paused = false;
		onCanceled();
	}

	/** Stops the ticks and keeps the time left; only a running timer pauses. */
	public synchronized void pauseTimer() {
		if (!running || paused) {
			return;
		}
		handler.removeCallbacks(tick);
		millisLeftWhenPaused = stopTimeInFuture - SystemClock.elapsedRealtime();
		paused = true;
		onPaused();
	}

	/** Goes on with the time that was left at pauseTimer. */
	public synchronized void resumeTimer() {
		if (!running || !paused) {
			return;
		}
		paused = false;
		stopTimeInFuture = SystemClock.elapsedRealtime() + millisLeftWhenPaused;
		onResumed();
		handler.post(tick);
	}
}
