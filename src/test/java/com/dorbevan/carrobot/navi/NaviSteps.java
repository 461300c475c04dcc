package com.dorbevan.carrobot.navi;

import static org.junit.Assert.assertTrue;

import com.dorbevan.carrobot.HomeSteps;
import com.dorbevan.carrobot.ui.screen.manager.NaviManager;
import com.dorbevan.carrobot.ui.screen.manager.NaviManager.ScreenState;
import com.dorbevan.host.DeviceHost;
import com.quavador.standin.HeardSpeech;

/**
 * The steps the navigation tests share: the home screen of a first start, a guidance started and
 * ended by voice, waiting for a navigation state.
 */
final class NaviSteps {

	private NaviSteps() {
	}

	static DeviceHost home() {
		DeviceHost host = HomeSteps.firstStart();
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

	/** 导航去 a place whose routes are planned at once, then 开始导航: the guidance runs. */
	static void guide(DeviceHost host, String place) {
		HeardSpeech.say("萝卜");
		HeardSpeech.say("导航去" + place);
		assertTrue("no routes", until(host, ScreenState.SELECT_STATEGY_COUNTDOWN, 20000));
		HeardSpeech.say("开始导航");
		assertTrue("no guidance", until(host, ScreenState.NAVIGATING, 20000));
	}

	/** 导航去 a place with several matches: the place list waits for the choice. */
	static void placeList(DeviceHost host, String place) {
		HeardSpeech.say("萝卜");
		HeardSpeech.say("导航去" + place);
		assertTrue("no place list", until(host, ScreenState.SELECT, 20000));
	}

	/** 退出导航, then 确定: the navigation ends before arrival. */
	static void exit(DeviceHost host) {
		wake(host);
		HeardSpeech.say("退出导航");
		assertTrue("not asked", until(host, ScreenState.NAVIEXIT_CONFIRM, 20000));
		HeardSpeech.say("确定");
		assertTrue("navigation did not end", until(host, ScreenState.IDLE, 20000));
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
