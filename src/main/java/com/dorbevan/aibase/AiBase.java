package com.dorbevan.aibase;

import android.content.Context;

import com.dorbevan.carrobot.LauncherApplication;

/** What the library keeps for the whole process: the app's Context and the last known position. */
public class AiBase {

	private static final AiBase INST = new AiBase();

	private volatile double latitude;
	private volatile double longitude;

	private AiBase() {
	}

	public static AiBase getInst() {
		return INST;
	}

	/** The last position the app reported; the common request parameters carry it. */
	public void setLatLon(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** The application Context, for the helpers that are called without one. */
	public Context getContext() {
		return LauncherApplication.getAppContext();
	}
}
