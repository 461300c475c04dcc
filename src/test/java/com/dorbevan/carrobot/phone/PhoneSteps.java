package com.dorbevan.carrobot.phone;

import com.dorbevan.host.DeviceHost;

import java.util.function.BooleanSupplier;

/** The step the phone tests share: waiting (at most 30 s) for a condition. */
final class PhoneSteps {

	private PhoneSteps() {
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
