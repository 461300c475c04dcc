package com.dorbevan.carrobot.phone;

import static org.junit.Assert.assertTrue;

import com.dorbevan.host.DeviceHost;

import java.util.function.BooleanSupplier;

/** The steps the phone tests share: the home screen of a first start, waiting (at most 30 s) for a condition. */
final class PhoneSteps {

	private PhoneSteps() {
	}

	static DeviceHost home() {
		DeviceHost host = new DeviceHost(true);
		host.launch();
		host.waitFor(5000);
		assertTrue(host.tap("fresh_help_close"));
		return host;
	}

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
