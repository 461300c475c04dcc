package com.carrobot.android.socketconnect.timer;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the HUD socket library's timer (HudSocketMessageListener's OBD heartbeat): start(count,
 * intervalMs) calls onTimerTick every intervalMs on the main thread, count times (a negative count
 * ticks until cancel()), then onTimerEnd. cancel() stops it without onTimerEnd.
 */
public abstract class BaseTimerTask {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int remaining;
	private int intervalMs;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!running) {
				return;
			}
			if (remaining > 0) {
				remaining--;
			}
			onTimerTick();
			if (!running) {
				return;
			}
			if (remaining == 0) {
				running = false;
				onTimerEnd();
			} else {
				handler.postDelayed(this, intervalMs);
			}
		}
	};

	public abstract void onTimerTick();

	public abstract void onTimerEnd();

	public void start(int count, int intervalMs) {
		cancel();
		if (count == 0) {
			onTimerEnd();
			return;
		}
		this.remaining = count;
		this.intervalMs = intervalMs;
		running = true;
		handler.postDelayed(tick, intervalMs);
	}

	public void cancel() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
