package com.dorbevan.carrobot;

import android.content.Context;

/**
 * Makes sure, once per process, that the modules the dialog's tasks rely on run: the LBS layer
 * (its context for the AMap searches and the adcode lookup behind city names) and the position feed
 * that LocationManager2 keeps for POI and traffic queries. They start on the application's own path
 * (LauncherApplication.onMainCreate: nothing when the splash or MainActivity has started them).
 * SdsBrain calls ensureInitialized before every message, so whichever message comes first finds
 * them running.
 */
public class AppComponents {

	private static volatile AppComponents instance;

	private boolean initialized = false;

	private AppComponents(Context context) {
	}

	public static AppComponents getInstance(Context context) {
		if (instance == null) {
			synchronized (AppComponents.class) {
				if (instance == null) {
					instance = new AppComponents(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Idempotent: only the first call hands on to the application.
	 */
	public synchronized void ensureInitialized() {
		if (initialized) {
			return;
		}
		initialized = true;
		LauncherApplication.getInstance().onMainCreate();
	}
}
