package com.dorbevan.carrobot.navi;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.sds.uiaction.UIActionDispatcher;
import com.dorbevan.host.DeviceHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** With the device's location off, the navigation start screen asks to switch GPS on; 确定 opens the location settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NaviGpsOffTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void navigationAsksForGps() throws Exception {
		host = NaviSteps.home();
		host.setLocationOn(false);
		// the navigation start screen (DOMAIN_NAVI INI), as "导航" with no place opens it
		UIActionDispatcher.getInstance().dispatch(null, UIAction.fromJson(new JSONObject("{\"domain\":\"DOMAIN_NAVI\",\"action\":\"INI\"}")));
		host.waitFor(2000);
		assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("需要打开GPS才能导航，现在打开GPS?"));

		host.tap("android:button1");
		boolean settings = false;
		for (Intent intent : host.otherApps()) {
			settings |= Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(intent.getAction());
		}
		assertTrue("location settings not opened", settings);
	}
}
