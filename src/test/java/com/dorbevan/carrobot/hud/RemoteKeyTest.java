/*
 * Builds the host without the first-start helper. It binds BluetoothLeService locally and switches
 * on the RemoteControl before launch, so the scan finds the remote when the app starts. After the
 * help screen is closed, the test drives battery reports, the back key on the listening screen and
 * two UP presses. It reads the results from views, visible texts and the log.
 */
package com.dorbevan.carrobot.hud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.bluetoothsync.le.BluetoothLeService;
import com.dorbevan.carrobot.bluetoothsync.le.BtLeCommServiceConnector;
import com.dorbevan.host.DeviceHost;
import com.dorbevan.host.RemoteControl;
import com.quavador.standin.HeardSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** The C2-RC remote found by the scan and linked over GATT; its battery level shows when low, its keys reach the page shown. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteKeyTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void lowBatteryShowsAndBackKeyClosesTheListeningScreenAndUpTwiceIsOneDoublePress() {
		host = new DeviceHost(true);
		host.bindLocally(BluetoothLeService.class);
		RemoteControl remote = new RemoteControl();
		remote.switchOn();
		host.launch();
		host.waitFor(5000);
		// The help overlay of a fresh start is closed first, so later keys and texts reach the
		// home page.
		assertTrue(host.tap("fresh_help_close"));
		host.waitFor(1000);
		assertTrue(BtLeCommServiceConnector.getInstance().isConnected());

		// its battery level: 10 % or less shows the status bar's low-battery icon
		assertTrue(remote.battery(8));
		host.waitFor(500);
		assertTrue(host.foreground().findViewById(R.id.bt_inputdev_lowbattery_state_imageview).isShown());
		// A report of 80 % hides the icon again, so the icon follows each report rather than
		// latching.
		remote.battery(80);
		host.waitFor(500);
		assertFalse(host.foreground().findViewById(R.id.bt_inputdev_lowbattery_state_imageview).isShown());

		HeardSpeech.say("萝卜");
		host.waitFor(3000);
		// The wake word opens the listening screen, which is recognised by its hint text.
		assertTrue(host.visibleTexts().contains("你可以这样说"));
		assertTrue(remote.press("BACK"));
		host.waitFor(1500);
		assertFalse(host.visibleTexts().contains("你可以这样说"));

		// The log is cleared so that routed counts only the keys from the two UP presses.
		ShadowLog.clear();
		remote.press("UP");
		remote.press("UP");
		host.waitFor(1000);
		// Two quick UP presses reach the top page as one key of code 59 and never as a plain
		// DPAD_UP.
		assertEquals(1, routed(59));
		assertEquals(0, routed(KeyEvent.KEYCODE_DPAD_UP));
	}

	/** How many keys of that code ScreenContainerView handed to the top page. */
	private static int routed(int keyCode) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// The trailing " =>" stops one code from matching as the prefix of another. Without
			// it, a search for code 5 would also count lines for 59.
			if (item.msg != null && item.msg.startsWith("onKeyDown keyCode:" + keyCode + " =>")) {
				n++;
			}
		}
		return n;
	}
}
