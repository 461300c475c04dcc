// Stand-in for the AMap map SDK class of this name, written from this project's callers.
package com.amap.api.maps;

/** Map gestures and decorations. */
public class UiSettings {
	private volatile boolean allGesturesEnabled = true;
	private volatile int logoPosition;
	private volatile boolean zoomControlsEnabled = true;

	/** When off, dragging does not move the map (touch listeners still hear the touches). */
	public void setAllGesturesEnabled(boolean enabled) {
		allGesturesEnabled = enabled;
	}

	/** Kept; the stand-in map draws no logo. */
	public void setLogoPosition(int position) {
		logoPosition = position;
	}

	/** Kept; the stand-in map draws no zoom buttons. */
	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	boolean isAllGesturesEnabled() {
		return allGesturesEnabled;
	}
}
