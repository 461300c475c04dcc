// Stand-in for the AutoNavi plugin SDK class of this name, written from this project's callers.
package com.autonavi.plugin;

import java.util.Map;

public interface MsgCallback {
	void callback(Map<String, Object> data);

	/** isCallbackError: the failure came from callback itself. */
	void error(Throwable err, boolean isCallbackError);
}
