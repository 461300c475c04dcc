package com.dorbevan.carrobot.ui.screen;


import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dorbevan.carrobot.HomeSteps;
import com.dorbevan.host.Backend;
import com.dorbevan.host.DeviceHost;

/** The steps the error overlay tests share: the home screen of a first start with the backend up, waiting for an overlay's text. */
final class ErrorOverlaySteps {

	private ErrorOverlaySteps() {
	}

	static DeviceHost home() throws Exception {
		Backend.start();
		return HomeSteps.firstStart();
	}

	/** Whether the view id of the activity main shows text within 15 s. */
	static boolean waitForText(DeviceHost host, Activity main, int id, String text) {
		for (int i = 0; i < 60; i++) {
			host.waitFor(250);
			View v = main.findViewById(id);
			if (v != null && v.isShown() && text.equals(((TextView) v).getText().toString())) {
				return true;
			}
		}
		return false;
	}
}
