package com.quavador.standin;

import com.quavador.AIBaseEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native methods of com.quavador.AIBrain (the vendor's speech engine library, which
 * no package serves): each aibrain_* call goes to the engine stand-in of its handle.
 */
@Implements(className = "com.quavador.AIBrain", isInAndroidSdk = false)
public class ShadowAIBrain {

	@Implementation
	protected static long aibrain_new(String cfg, Object context) {
		return EngineStandIn.create(cfg, true);
	}

	@Implementation
	protected static int aibrain_start(long engine, String cfg, byte[] ret, AIBaseEngine.aiengine_callback callback) {
		EngineStandIn e = EngineStandIn.get(engine);
		return e == null ? -1 : e.start(cfg, ret, callback);
	}

	@Implementation
	protected static int aibrain_feed(long engine, byte[] data, int size) {
		EngineStandIn e = EngineStandIn.get(engine);
		return e == null ? -1 : e.feed(data, size);
	}

	@Implementation
	protected static int aibrain_echo(long engine, byte[] data, byte[] refdata, int data_type, int refdata_type) {
		// The Java side passes the buffer's length as data_type and no reference channel.
		EngineStandIn e = EngineStandIn.get(engine);
		return e == null ? -1 : e.feed(data, data_type);
	}

	@Implementation
	protected static int aibrain_stop(long engine) {
		EngineStandIn e = EngineStandIn.get(engine);
		return e == null ? -1 : e.stop();
	}

	@Implementation
	protected static int aibrain_cancel(long engine) {
		EngineStandIn e = EngineStandIn.get(engine);
		return e == null ? -1 : e.cancel();
	}

	@Implementation
	protected static int aibrain_delete(long engine) {
		EngineStandIn e = EngineStandIn.get(engine);
		return e == null ? -1 : e.delete();
	}

	@Implementation
	protected static int aibrain_opt(long engine, int type, byte[] val, int val_size) {
		EngineStandIn e = EngineStandIn.get(engine);
		return e == null ? -1 : e.opt(type, val, val_size);
	}

	@Implementation
	protected static int aibrain_log(long engine, String val) {
		android.util.Log.i(EngineStandIn.TAG, val);
		return 0;
	}
}
