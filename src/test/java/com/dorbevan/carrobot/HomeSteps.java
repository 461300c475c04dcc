package com.dorbevan.carrobot;

import static org.junit.Assert.assertTrue;

import com.dorbevan.host.DeviceHost;

/** The step most tests begin with: the app launched on a fresh device, the first-run help prompt closed, the home screen shown. */
public final class HomeSteps {

	private HomeSteps() {
	}

	public static DeviceHost firstStart() {
		DeviceHost host = new DeviceHost(true);
		host.launch();
		host.waitFor(5000);
		assertTrue(host.tap("fresh_help_close"));
		return host;
	}
}
