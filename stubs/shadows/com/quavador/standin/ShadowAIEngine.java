package com.quavador.standin;

import com.quavador.AIBaseEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native methods of com.quavador.AIEngine (the vendor's speech engine library, which
 * no package serves): each aiengine_* call goes to the engine stand-in of its handle.
 */
@Implements(className = "com.quavador.AIEngine", isInAndroidSdk = false)
public class ShadowAIEngine {

	@Implementation
	protected static long aiengine_new(String cfg, Object context) {
		return EngineStandIn.create(cfg, false);
	}

	@Implementation
	protected static int aiengine_start(long engine, String cfg, byte[] ret, AIBaseEngine.aiengine_callback callback) {
		EngineStandIn e = EngineStandIn.get(engine);
		return e == null ? -1 : e.start(cfg, ret, callback);
	}

	@Implementation
	protected static int aiengine_feed(long engine, byte[] data, int size) {
		EngineStandIn e = EngineStandIn.get(engine);
		return e == null ? -1 : e.feed(data, size);
	}

	@Implementation
	protected static int aiengine_echo(long engine, byte[] data, byte[] refdata, int data_type, int refdata_type) {
		// The Java side passes the buffer's length as data_type and no reference channel.
		EngineStandIn e = EngineStandIn.get(engine);
		return e == null ? -1 : e.feed(data, data_type);
	}

	@Implementation
	protected static int aiengine_stop(long engine) {
		EngineStandIn e = EngineStandIn.get(engine);
		return e == null ? -1 : e.stop();
	}

	@Implementation
	protected static int aiengine_cancel(long engine) {
		EngineStandIn e = EngineStandIn.get(engine);
		return e == null ? -1 : e.cancel();
	}

	@Implementation
	protected static int aiengine_delete(long engine) {
		EngineStandIn e = EngineStandIn.get(engine);
		return e == null ? -1 : e.delete();
	}

	@Implementation
	protected static int aiengine_opt(long engine, int type, byte[] val, int val_size) {
		EngineStandIn e = EngineStandIn.get(engine);
		return e == null ? -1 : e.opt(type, val, val_size);
	}

	@Implementation
	protected static int aiengine_log(long engine, String val) {
		android.util.Log.i(EngineStandIn.TAG, val);
		return 0;
	}
}
