package com.dorbevan.carrobot.fm;


import com.dorbevan.carrobot.HomeSteps;
import com.dorbevan.carrobot.ui.fm.FmStateMachine;
import com.dorbevan.host.DeviceHost;
import com.dorbevan.host.DeviceMediaInfo;
import com.dorbevan.util.PrefHelper;

import org.robolectric.RuntimeEnvironment;

/** The steps the music tests share: the home screen of a first start with the device's songs, waiting for a player state. */
final class MusicSteps {

	private MusicSteps() {
	}

	static DeviceHost home() {
		DeviceMediaInfo.install();
		// Road reports off, as a user can set: their speech would cut into the music's own.
		PrefHelper.setRoadStateOn(RuntimeEnvironment.getApplication(), false);
		return HomeSteps.firstStart();
	}

	/** Whether the player reaches the state within 25 s. */
	static boolean waitForState(DeviceHost host, FmStateMachine.FMState state) {
		for (int i = 0; i < 100; i++) {
			if (FmStateMachine.getInstance().getState() == state) {
				return true;
			}
			host.waitFor(250);
		}
		return false;
	}
}
