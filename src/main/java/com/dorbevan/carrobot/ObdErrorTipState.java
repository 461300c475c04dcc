package com.dorbevan.carrobot;

/**
 * Whether the OBD error tip has been spoken in this run of the launcher. The main views on the
 * phone and on the cast screen share it, so the tip is spoken at most once.
 */
public class ObdErrorTipState {

	private static volatile boolean tipShown;

	public static boolean isTipShown() {
		return tipShown;
	}

	public static void markTipShown() {
		tipShown = true;
	}

	public static boolean isTipped() {
		return isTipShown();
	}

	public static void setTipped() {
		markTipShown();
	}
}
