package com.dorbevan.host;

import android.telecom.TelecomManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

/**
 * Host stand-in for the telecom service's hang-up: TelecomManager.endCall ends the call of the
 * host's phone (Phone), and says whether there was one to end, as the platform does.
 */
@Implements(value = TelecomManager.class, isInAndroidSdk = false)
public class ShadowPhoneTelecomManager extends ShadowTelecomManager {

	@Implementation
	@Override
	public boolean endCall() {
		return Phone.current != null && Phone.current.hangUp();
	}
}
