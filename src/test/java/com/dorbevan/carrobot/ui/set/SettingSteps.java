package com.dorbevan.carrobot.ui.set;

import static org.junit.Assert.assertTrue;

import com.dorbevan.host.DeviceHost;
import com.quavador.standin.HeardSpeech;

/** The steps the settings tests share: a sentence said on the listening screen, waiting for a text on screen. */
final class SettingSteps {

	private SettingSteps() {
	}

	/** Says the wake word, then the sentence on the listening screen. */
	static void command(DeviceHost host, String sentence) {
		HeardSpeech.say("萝卜");
		assertTrue("no listening screen", until(host, "你可以这样说"));
		host.waitFor(2500);
		HeardSpeech.say(sentence);
	}

	static boolean until(DeviceHost host, String text) {
		for (int i = 0; i < 120; i++) {
			host.waitFor(250);
			if (host.visibleTexts().contains(text)) {
				return true;
			}
		}
		return false;
	}
}
