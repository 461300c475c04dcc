/*
 * Provides one process-wide HandlerThread named "SDK Thread", created lazily and started on first
 * request.
 */
package com.quavador.common;

import android.os.HandlerThread;

import com.quavador.QuavaDorSDK;
import com.quavador.AIUncaughtExceptionHandler;

public class AIHandlerThread extends HandlerThread {
	private static AIHandlerThread mInstance = null;

	private AIHandlerThread(String name) {
		super(name);
		// The custom uncaught-exception handler is installed only when logcat debugging is off.
		if(!QuavaDorSDK.LOGCAT_DEBUGABLE){
		setUncaughtExceptionHandler(new AIUncaughtExceptionHandler());
		}
	}

	public static synchronized AIHandlerThread getInstance() {
		if (mInstance == null) {
			mInstance = new AIHandlerThread("SDK Thread");
			// A HandlerThread that has not started returns a null looper, so a new instance is
			// always started here.
			if (mInstance.getLooper() == null) {
				mInstance.start();
			}
		}
		return mInstance;
	}
}
