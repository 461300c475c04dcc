package com.quavador.aiserver;

import android.os.HandlerThread;

import com.quavador.AIUncaughtExceptionHandler;
import com.quavador.QuavaDorSDK;

/**
 * The one worker thread of the speech server: the services dispatch their binder calls on it, and
 * the clients send their commands from it.
 */
public class AIServerHandlerThread extends HandlerThread {
	private static AIServerHandlerThread mInstance = null;

	private AIServerHandlerThread(String name) {
		super(name);
		if (!QuavaDorSDK.LOGCAT_DEBUGABLE) {
			setUncaughtExceptionHandler(new AIUncaughtExceptionHandler());
		}
	}

	/**
	 * Creates and starts the shared thread on first use.
	 */
	public static synchronized AIServerHandlerThread getInstance() {
		if (mInstance == null) {
			mInstance = new AIServerHandlerThread("AIServer Thread");
			mInstance.start();
		}
		return mInstance;
	}
}
