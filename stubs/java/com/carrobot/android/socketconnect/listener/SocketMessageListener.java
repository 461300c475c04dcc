package com.carrobot.android.socketconnect.listener;

/**
 * Stand-in for the HUD socket library's message listener (see SocketClient): each message from
 * the HUD with its type (1: JSON replies, 2 and 3: OBD lines).
 */
public interface SocketMessageListener {
	void onMessageReceived(int type, String message);
}
