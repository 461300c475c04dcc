package com.dorbevan.carrobot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dorbevan.host.DeviceHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The debug settings, started from the host as a developer would: they show the device id, and
 * turning obd_emulator on makes the dashboard show the emulator's OBD speed from the next start of
 * the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DebugSettingsTest {

	private DeviceHost host;
	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void obdEmulatorTurnedOnInTheDebugSettingsFeedsTheDashboard() {
		host = new DeviceHost(true);
		host.launch();
		host.waitFor(5000);
		assertEquals(SettingActivity.class, host.open(SettingActivity.class.getName()).getClass());
		assertTrue(host.visibleTexts().contains(com.quavador.common.Util.getDid(app)));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("obd_emulator", false));
		assertTrue(host.tap("模拟OBD数据"));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("obd_emulator", false));
		host.back();
		assertTrue(host.tap("fresh_help_close"));
		assertEquals(MainActivity.class, host.foreground().getClass());
		for (int i = 0; i < 40 && !emulatedSpeedShown(); i++) {
			host.waitFor(250);
		}
		assertTrue(host.visibleTexts().toString(), emulatedSpeedShown());
	}

	/** The emulator's speeds climb 91 to 120 km/h; without it (and without the HUD) none shows. */
	private boolean emulatedSpeedShown() {
		for (String text : host.visibleTexts()) {
			if (text.matches("\\d+") && Integer.parseInt(text) >= 91 && Integer.parseInt(text) <= 120) {
				return true;
			}
		}
		return false;
	}
}
