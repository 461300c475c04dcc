package com.dorbevan.host;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Host stand-in for the device's clock: SystemClock.sleep on a worker thread blocks it for real, as
 * on a device (Robolectric's own clock would jump ahead instead and let a sleeping loop spin,
 * racing the clock of the whole app). On the main thread it stays Robolectric's: time passes.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowDeviceSystemClock extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long millis) {
		if (Looper.getMainLooper() != null && Looper.getMainLooper().getThread() == Thread.currentThread()) {
			ShadowPausedSystemClock.sleep(millis);
			return;
		}
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
