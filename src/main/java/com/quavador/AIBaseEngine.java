package com.quavador;

import android.content.Context;

/**
 * Common contract for engines backed by a native handle. engineId holds the value returned by
 * init, and every later call passes it back.
 */
public abstract class AIBaseEngine {

	static final String TAG = AIBaseEngine.class.getName();

	/* Engine ID */
	protected long engineId;

	/**
	 * Callback given to start. The native side calls run with data, its type and a result buffer
	 * of result_len bytes.
	 */
	public interface aiengine_callback {

		int run(byte[] data, int data_type, byte[] result, int result_len);
	}

	public long getEngineId() {
		return engineId;
	}

	/*
	 * name: init()
	 * for init engine.
	 */
	public abstract long init(String cfg, Context context);

	/*
	 * name: start(String cfg, aiengine_callback aengine_callback)
	 */
	public abstract String start(String cfg, aiengine_callback aengine_callback);

	/*
	 * name: feed(byte[] data)
	 * for feed
	 */
	public abstract int feed(byte[] data);

	/*
	 * name: feed(byte[] data, byte[] refdata, int data_type, int refdata_type)
	 * for multichannel
	 */
	public abstract int feed(byte[] data, byte[] refdata, int data_type,
			int refdata_type);

	/*
	 * name: stop()
	 * for stop
	 */
	public abstract int stop();

	/*
	 * name: cancel()
	 * for cancel
	 */
	public abstract int cancel();

	/*
	 * name: destroy()
	 * for destroy
	 */
	public abstract int destroy();

	/*
	 * name: getInfo(int key)
	 */
	public abstract String getInfo(int key);

	/*
	 * name: setInfo(int key, byte[] val)
	 */
	public abstract void setInfo(int key, byte[] val);
}
