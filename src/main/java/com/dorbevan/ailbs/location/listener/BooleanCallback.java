/*
 * Callback that reports a change in whether a GPS fix is held.
 */
package com.dorbevan.ailbs.location.listener;

public interface BooleanCallback {

	
	public void onGpsFixChanged(boolean hasFix);
}
