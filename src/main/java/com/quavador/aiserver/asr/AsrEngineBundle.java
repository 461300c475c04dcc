/*
 * Holds everything the service keeps per client token: the res name used to release the pool
 * reference, the engine adapter and the result listener.
 */
package com.quavador.aiserver.asr;

import com.quavador.aiserver.asr.AIAsrService.ClientResultListener;

/**
 * Asr Engine model hold various data & objects
 */

public class AsrEngineBundle {

	private long mToken;

	/**
	 * Set from the registration's res at bind; later grammar updates change only the adapter's
	 * res, not this value.
	 */
	private String mUniqueRes;

	private AsrEngineAdapter mAdapter;

	private ClientResultListener mListener;

	public AsrEngineBundle(long token, String uniqueRes,
			AsrEngineAdapter adapter, ClientResultListener listener) {
		super();
		this.mToken = token;
		this.mUniqueRes = uniqueRes;
		this.mAdapter = adapter;
		this.mListener = listener;
	}

	public long getToken() {
		return mToken;
	}

	public void setToken(long token) {
		this.mToken = token;
	}

	public String getUniqueRes() {
		return mUniqueRes;
	}

	public void setUniqueRes(String uniqueRes) {
		this.mUniqueRes = uniqueRes;
	}

	public AsrEngineAdapter getAdapter() {
		return mAdapter;
	}

	public void setAdapter(AsrEngineAdapter adapter) {
		this.mAdapter = adapter;
	}

	public ClientResultListener getListener() {
		return mListener;
	}

	public void setListener(ClientResultListener listener) {
		this.mListener = listener;
	}

}
