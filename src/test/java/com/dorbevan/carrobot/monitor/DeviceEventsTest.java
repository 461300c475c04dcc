/*
 * Sends battery events through the host and checks the status bar icon by the resource it was
 * created from. It then sends the app home and brings it back, polling the host's list of
 * foreground services each time. Each wait loop ends early once the list changes and gives up
 * after 13 seconds. The following equality then fails if the list never changed.
 */
package com.dorbevan.carrobot.monitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;

import com.dorbevan.carrobot.HomeSteps;
import com.dorbevan.carrobot.R;
import com.dorbevan.host.DeviceHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** The system's events as the start sends them: the battery level on the status bar; the keep-alive service in front while the app is not. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
public class DeviceEventsTest {

	/**
	 * The class name is given as a string, so it must match exactly the name the host reports for
	 * the running service.
	 */
	private static final String KEEP_ALIVE = "com.dorbevan.carrobot.service.keepalive.KeepAliveService";

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void lowBatteryShowsItsIconAndKeepAliveIsForegroundOnlyWhileAway() throws Exception {
		host = HomeSteps.firstStart();
		host.waitFor(2000);
		Activity main = host.foreground();

		host.battery(10, false);
		ImageView battery = main.findViewById(R.id.ivBattery);
		// getCreatedFromResId shows which drawable the icon was set from: 10 % while unplugged
		// gives the low icon.
		assertEquals(R.drawable.ic_main_battery_low, shadowOf(battery.getDrawable()).getCreatedFromResId());
		host.battery(50, true);
		// Charging takes priority over the level: 50 % while plugged in shows the charging icon.
		assertEquals(R.drawable.ic_main_battery_charging, shadowOf(battery.getDrawable()).getCreatedFromResId());

		host.home();
		for (int i = 0; i < 13 && host.foregroundServices().isEmpty(); i++) {
			host.waitFor(1000);
		}
		// While the app is away, the keep-alive service is in front, and no other service is.
		assertEquals(Collections.singletonList(KEEP_ALIVE), host.foregroundServices());
		host.returnToApp();
		for (int i = 0; i < 13 && !host.foregroundServices().isEmpty(); i++) {
			host.waitFor(1000);
		}
		assertEquals(Collections.emptyList(), host.foregroundServices());
	}
}
