// Stand-in for the AutoNavi plugin SDK class of this name, written from this project's callers.
package com.autonavi.plugin;

import java.util.HashMap;
import java.util.Map;

/** A request to a plugin package: a method name and its arguments. */
public class PluginMsg {
	final String packageName;
	final String method;
	final Map<String, Object> args = new HashMap<String, Object>();

	public PluginMsg(String packageName, String method) {
		this.packageName = packageName;
		this.method = method;
	}

	public PluginMsg put(String key, Object value) {
		args.put(key, value);
		return this;
	}
}
