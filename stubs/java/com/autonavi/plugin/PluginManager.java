// Stand-in for the AutoNavi plugin SDK class of this name, written from this project's callers.
package com.autonavi.plugin;

/**
 * Sends messages to AutoNavi plugin packages. No plugin package can be installed next to this
 * build, so every message is answered with error(), naming the package that is missing.
 */
public final class PluginManager {
	private PluginManager() {
	}

	public static void sendMsg(PluginMsg msg, MsgCallback callback) {
		if (callback != null) {
			callback.error(new IllegalStateException("no AutoNavi plugin installed for " + msg.packageName
					+ " (" + msg.method + " " + msg.args + ")"), false);
		}
	}
}
