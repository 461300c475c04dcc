// Stand-in for the AMap navigation SDK class of this name, written from this project's callers.
package com.amap.api.navi;

/** Which aimless-mode reports the engine sends; both are on at first. */
public class NaviSetting {
	private volatile boolean trafficInfoUpdateEnabled = true;
	private volatile boolean cameraInfoUpdateEnabled = true;

	public void setTrafficInfoUpdateEnabled(boolean enabled) {
		trafficInfoUpdateEnabled = enabled;
	}

	public void setCameraInfoUpdateEnabled(boolean enabled) {
		cameraInfoUpdateEnabled = enabled;
	}

	boolean isTrafficInfoUpdateEnabled() {
		return trafficInfoUpdateEnabled;
	}

	boolean isCameraInfoUpdateEnabled() {
		return cameraInfoUpdateEnabled;
	}
}
