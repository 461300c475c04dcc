package com.dorbevan.carrobot.navi;

import com.dorbevan.carrobot.ui.screen.manager.NaviManager;
import com.dorbevan.carrobot.ui.screen.manager.NaviManager.ScreenState;
import com.dorbevan.host.DeviceHost;
import com.quavador.standin.HeardSpeech;

/** The steps the navigation tests share: the home screen of a first start, waiting for a navigation state. */
final class NaviSteps {

	private NaviSteps() {
	}

	static DeviceHost home() {
		DeviceHost host = new DeviceHost(true);
		host.launch();
		host.waitFor(5000);
		host.tap("fresh_help_close");
		host.waitFor(1000);
		return host;
	}

	/** The wake word while navigating: the tip bar of the navigation page shows its commands. */
	static void wake(DeviceHost host) {
		HeardSpeech.say("萝卜");
		for (int t = 0; t < 80 && !host.visibleTexts().contains("退出导航"); t++) {
			host.waitFor(250);
		}
	}

	static boolean until(DeviceHost host, ScreenState state, long timeoutMs) {
		for (long t = 0; t < timeoutMs; t += 250) {
			host.waitFor(250);
			if (NaviManager.getInstance().getCurrentState() == state) {
				return true;
			}
		}
		return false;
	}
}
