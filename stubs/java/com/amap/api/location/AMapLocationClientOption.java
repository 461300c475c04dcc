// Stand-in for the AMap location SDK class of this name, written from this project's callers.
package com.amap.api.location;

/** How an AMapLocationClient reports. */
public class AMapLocationClientOption {
	public enum AMapLocationMode {
		Battery_Saving
	}

	private AMapLocationMode locationMode = AMapLocationMode.Battery_Saving;
	private long interval = 2000;
	private boolean needAddress = true;

	/** The stand-in has one source (the configured position) whatever the mode. */
	public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
		locationMode = mode;
		return this;
	}

	/** Milliseconds between two reports. */
	public AMapLocationClientOption setInterval(long ms) {
		interval = ms;
		return this;
	}

	/** Whether fixes carry their city. */
	public AMapLocationClientOption setNeedAddress(boolean need) {
		needAddress = need;
		return this;
	}

	long getInterval() {
		return interval;
	}

	boolean isNeedAddress() {
		return needAddress;
	}
}
