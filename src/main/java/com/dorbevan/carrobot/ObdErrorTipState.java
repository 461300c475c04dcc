package com.dorbevan.carrobot;

/**
 * Whether the OBD error tip has been spoken for the fault the car reports. The main views on the
 * phone and on the cast screen share it, so the tip is spoken at most once per fault; clear()
 * (the fault is gone) lets the views hide the error and speak the next fault.
 */
public class ObdErrorTipState {

	private static volatile boolean tipShown;

	public static boolean isTipShown() {
		return tipShown;
	}

	public static void markTipShown() {
		tipShown = true;
	}

	public static void clear() {
		tipShown = false;
	}

	public static boolean isTipped() {
		return isTipShown();
	}

	public static void setTipped() {
		markTipShown();
	}
}
