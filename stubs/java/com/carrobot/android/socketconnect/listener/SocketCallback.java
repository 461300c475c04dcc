package com.carrobot.android.socketconnect.listener;

/**
 * Stand-in for the HUD socket library's send callback (see SocketClient): onSuccess once the
 * message is written to the link, onFailure with the reason when it cannot be.
 */
public interface SocketCallback {
	void onSuccess(String message);

	void onFailure(String reason);
}
