package com.dorbevan.carrobot;

import android.content.Context;

import com.dorbevan.ailbs.LbsManager;
import com.dorbevan.carrobot.amap.LocationManager2;

/**
 * Starts, once per process, the modules the dialog's tasks rely on: the LBS layer (its context for
 * the AMap searches and the adcode lookup behind city names) and the position feed that
 * LocationManager2 keeps for POI and traffic queries. SdsBrain calls ensureInitialized before every
 * message, so whichever message comes first finds them running.
 */
public class AppComponents {

	private static volatile AppComponents instance;

	private final Context appContext;
	private boolean initialized = false;

	private AppComponents(Context context) {
		Context app = context.getApplicationContext();
		this.appContext = app != null ? app : context;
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
	 * Idempotent: only the first call starts anything.
	 */
	public synchronized void ensureInitialized() {
		if (initialized) {
			return;
		}
		initialized = true;
		LbsManager.getInstance().init(appContext);
		LocationManager2.getInstance().start(appContext);
	}
}
