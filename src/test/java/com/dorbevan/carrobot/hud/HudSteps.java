package com.dorbevan.carrobot.hud;


import com.carrobot.hud.HudStandIn;
import com.dorbevan.carrobot.HomeSteps;
import com.dorbevan.host.DeviceHost;

/** The step the tests with the HUD share: the HUD stand-in switched on, then the home screen of a first start. */
public final class HudSteps {

	private HudSteps() {
	}

	public static DeviceHost home(HudStandIn hud) throws Exception {
		hud.start();
		return HomeSteps.firstStart();
	}
}
