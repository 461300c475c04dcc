/*
 * Abstract base for the engines handed out by the pool, keeping a reference count, a res name and
 * a random UUID per instance. Subclasses supply initialization, teardown, grammar reload and the
 * listening calls.
 */
package com.quavador.aiserver.asr;

import android.content.Context;
import android.os.Bundle;

import com.quavador.AIError;

import java.util.UUID;

/**
 * Adapter of AsrEngine hold sharable & exclusive data model
 * 
 *
 */
public abstract class AsrEngineAdapter {

	/**
	 * Starts at 0 without locking; isNoRef is true only at exactly 0, so an extra removeRef leaves
	 * it negative and isNoRef false.
	 */
	private int mRefCount;

	private String mRes;

	private String mUuid;

	public AsrEngineAdapter() {
		// A fresh random UUID is generated once per instance and never changes.
		mUuid = UUID.randomUUID().toString();
	}

	public String getUuid() {

		return mUuid;
	}

	abstract public void init(Context context, AIAsrService.ClientResultListener listener,
			Bundle params);

	abstract public void destroy();

	abstract public void reloadLocalAsrEngine(String xbnf);

	public void addRef() {

		++mRefCount;
	}

	public void removeRef() {

		--mRefCount;
	}

	public boolean isNoRef() {

		return mRefCount == 0;
	}

	abstract public void onError(AIError error);

	abstract public void startListening(Bundle params);

	abstract public void stopListening();

	abstract public void cancel();

	abstract public void setListener(AIAsrService.ClientResultListener listener);

	public void setRes(String res) {
		this.mRes = res;
	}

	public String getRes() {

		return mRes;
	}
}
