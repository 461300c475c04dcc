/*
 * Starts the backend and a device host, releases an update package once the app has run for 5 s,
 * closes the first-start help, and expects the upgrade panel's 稍后下载 text to appear. The test then
 * expects that text to vanish with no tap, so the panel's countdown has to close it on its own.
 * tearDown stops the backend after the host closes.
 */
package com.dorbevan.carrobot.server;

import static com.dorbevan.carrobot.HomeSteps.until;
import static org.junit.Assert.assertTrue;

import com.dorbevan.host.Backend;
import com.dorbevan.host.DeviceHost;
import com.dorbevan.host.UpdatePackage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A released version's confirm panel on the home screen counts its 8 s down, and its end puts the upgrade off (稍后下载). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
public class UpgradePanelTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
		Backend.stop();
	}

	@Test
	public void theCountdownEndsInLater() throws Exception {
		Backend.start();
		host = new DeviceHost(true);
		host.launch();
		host.waitFor(5000);
		UpdatePackage.release();
		assertTrue(host.tap("fresh_help_close"));
		assertTrue("no upgrade panel", until(host, () -> host.visibleTexts().contains("稍后下载")));
		assertTrue("the countdown did not end", until(host, () -> !host.visibleTexts().contains("稍后下载")));
	}
}
