package com.dorbevan.carrobot.traffic;

import org.robolectric.shadows.ShadowLog;

/** The step the traffic tests share: what the speaker finished saying. */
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
}
