package com.dorbevan.carrobot.edog;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import com.dorbevan.carrobot.HomeSteps;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.host.Backend;
import com.dorbevan.host.DeviceHost;
import com.dorbevan.host.SettingSyncEndpoint;
import com.dorbevan.util.PrefHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The settings sync: 35 s after the home screen's activity is created, and when the e-dog setting
 * changes, SettSyncRequest 8007 carries {setTraffic, setDog} from the prefs to the service, which
 * keeps them for the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingSyncTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	private JSONObject stored(String device, String previous) throws Exception {
		for (int i = 0; i < 100; i++) {
			JSONObject s = SettingSyncEndpoint.settingsOf(device);
			if (s != null && !s.toString().equals(previous)) {
				return s;
			}
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		throw new AssertionError("nothing (new) stored for " + device);
	}

	@Test
	public void syncedAfter35SecondsAndWhenTheDogSettingChangesFromThePrefs() throws Exception {
		Backend.start();
		host = HomeSteps.firstStart();
		String device = Settings.Secure.getString(LauncherApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);

		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		Thread.sleep(500);
		assertEquals(null, SettingSyncEndpoint.settingsOf(device));
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		JSONObject first = stored(device, null);
		assertEquals("{\"setTraffic\":\"on\",\"setDog\":\"on\"}", first.toString());

		// the dog switched off as SettingManager does it (pref, then sync): the traffic switch, changed
		// in its pref alone, comes along from the prefs
		PrefHelper.setRoadStateOn(LauncherApplication.getAppContext(), false);
		PrefHelper.setWatchDogStateOn(LauncherApplication.getAppContext(), false);
		SettingSyncManager.getInstance().syncDogSetting(false);
		JSONObject second = stored(device, first.toString());
		assertEquals("{\"setTraffic\":\"off\",\"setDog\":\"off\"}", second.toString());
	}
}
