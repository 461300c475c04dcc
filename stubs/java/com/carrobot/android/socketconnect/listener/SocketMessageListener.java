package com.carrobot.android.socketconnect.listener;

/**
 * Stand-in for the HUD socket library's message listener (see SocketClient): each message from
 * the HUD with its type (1: JSON replies, 2 and 3: OBD lines). A listener that names it onReceive
 * overrides that instead; onMessageReceived hands on to it.
 */
public interface SocketMessageListener {
	default void onMessageReceived(int type, String message) {
		onReceive(type, message);
	}

	default void onReceive(int type, String message) {
	}
}
