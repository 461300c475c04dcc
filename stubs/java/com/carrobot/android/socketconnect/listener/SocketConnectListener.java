package com.carrobot.android.socketconnect.listener;

/**
 * Stand-in for the HUD socket library's connection listener (see SocketClient). connWay names the
 * link ("tcp"); onSocketUdpInfo carries the HUD's address as found.
 */
public interface SocketConnectListener {
	void onSocketUdpInfo(String info);

	void onSocketConnectSucess(String connWay);

	void onSocketConnectFail(String info);

	void onSocketConnectLost(String connWay);
}
