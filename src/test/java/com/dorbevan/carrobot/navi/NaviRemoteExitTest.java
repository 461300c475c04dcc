/*
 * Builds the host by hand instead of using NaviSteps.home. The DeviceHost is constructed with
 * true, the Bluetooth LE service is bound locally, and a RemoteControl is switched on before
 * launch. The help overlay is closed by its id and guidance to 北京站 is started. Two remote key
 * presses must then show a dialog with 确定 and reach IDLE within 20 s.
 */
package com.dorbevan.carrobot.navi;

import static org.junit.Assert.assertTrue;

import com.dorbevan.carrobot.bluetoothsync.le.BluetoothLeService;
import com.dorbevan.carrobot.ui.screen.manager.NaviManager.ScreenState;
import com.dorbevan.host.DeviceHost;
import com.dorbevan.host.RemoteControl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The C2-RC remote's back key while navigating shows the exit dialog; its right key (确定) ends the navigation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NaviRemoteExitTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void theRemotesRightKeyConfirmsTheExitDialog() {
		host = new DeviceHost(true);
		host.bindLocally(BluetoothLeService.class);
		RemoteControl remote = new RemoteControl();
		remote.switchOn();
		host.launch();
		host.waitFor(5000);
		// The tap must succeed, so the first-start help has to be on screen 5 s after launch.
		assertTrue(host.tap("fresh_help_close"));
		host.waitFor(1000);
		NaviSteps.guide(host, "北京站");

		assertTrue(remote.press("BACK"));
		host.waitFor(1500);
		assertTrue("no exit dialog", host.visibleTexts().contains("确定"));
		assertTrue(remote.press("RIGHT"));
		assertTrue("navigation did not end", NaviSteps.until(host, ScreenState.IDLE, 20000));
	}
}
