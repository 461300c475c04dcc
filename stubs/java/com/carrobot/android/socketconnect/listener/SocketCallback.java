package com.carrobot.android.socketconnect.listener;

/**
 * Stand-in for the HUD socket library's send callback (see SocketClient): onSuccess once the
 * message is written to the link, onFailure with the reason when it cannot be. A caller that names
 * the failure onError overrides that instead; onFailure hands on to it.
 */
public interface SocketCallback {
	void onSuccess(String message);

	default void onFailure(String reason) {
		onError(reason);
	}

	default void onError(String reason) {
	}
}
