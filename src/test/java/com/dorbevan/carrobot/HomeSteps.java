package com.dorbevan.carrobot;

import static org.junit.Assert.assertTrue;

import com.dorbevan.host.DeviceHost;

import java.util.function.BooleanSupplier;

/**
 * The steps most tests share: the app launched on a fresh device with the first-run help prompt closed
 * and the home screen shown; waiting for a condition while the device runs.
 */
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

	/** Runs the device for up to 30 s until the condition holds. */
	public static boolean until(DeviceHost host, BooleanSupplier condition) {
		for (int i = 0; i < 120; i++) {
			host.waitFor(250);
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}
}
