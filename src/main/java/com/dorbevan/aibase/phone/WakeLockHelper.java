package com.dorbevan.aibase.phone;

import android.content.Context;
import android.os.PowerManager;

/** Keeps the screen on and bright while the launcher is in front. */
public class WakeLockHelper {

	private static final String TAG = "aibase:BrightWakeLock";

	/** A held wake lock that turns the screen on and keeps it bright until releaseWakeLock. */
	@SuppressWarnings("deprecation")
	public static PowerManager.WakeLock acquireBrightWakeLock(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock lock = pm.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
		lock.acquire();
		return lock;
	}

	/** Releases a lock from acquireBrightWakeLock; null or an already released lock is left alone. */
	public static void releaseWakeLock(PowerManager.WakeLock lock) {
		if (lock != null && lock.isHeld()) {
			lock.release();
		}
	}
}
