package com.dorbevan.carrobot.traffic;

import com.dorbevan.host.DeviceHost;

import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

/** The steps the traffic tests share: what the speaker finished saying, waiting for a condition. */
final class TrafficSteps {

	private TrafficSteps() {
	}

	/** A sentence holding text was spoken to its end. */
	static boolean spoken(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TTSManager")) {
			if (item.msg.startsWith("onComplete") && item.msg.contains("refText:") && item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** Runs the device for up to 30 s until the condition holds. */
	static boolean until(DeviceHost host, BooleanSupplier condition) {
		for (int i = 0; i < 120; i++) {
			host.waitFor(250);
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}
}
