package com.dorbevan.carrobot.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dorbevan.carrobot.ui.screen.manager.NaviManager;
import com.dorbevan.carrobot.ui.screen.manager.NaviManager.ScreenState;
import com.dorbevan.host.DeviceHost;
import com.dorbevan.util.PrefHelper;
import com.quavador.standin.HeardSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The navigation source set to the AMap app: a destination goes to that app's route intent, not to the built-in guidance. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NaviOutsideAppTest {

	/**
	 * Package name of the AMap app. It is used to install the app on the host and to pick its
	 * intent out of those sent to other apps.
	 */
	private static final String AMAP = "com.autonavi.minimap";

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void aDestinationGoesToTheAMapApp() {
		host = NaviSteps.home();
		// not installed: the source stays the built-in navigation
		command("使用高德地图");
		assertEquals(0, PrefHelper.getNaviSource(host.foreground()));

		host.install(AMAP);
		command("使用高德地图");
		// Up to 40 checks 250 ms apart, 10 s in all, for the new source to be stored.
		for (int i = 0; i < 40 && PrefHelper.getNaviSource(host.foreground()) != 1; i++) {
			host.waitFor(250);
		}
		assertEquals(1, PrefHelper.getNaviSource(host.foreground()));

		command("导航去故宫博物院");
		Intent route = null;
		// Waits up to 80 × 250 ms = 20 s. If several intents target the package, the last one in
		// the list is kept.
		for (int i = 0; i < 80 && route == null; i++) {
			host.waitFor(250);
			for (Intent intent : host.otherApps()) {
				if (AMAP.equals(intent.getPackage())) {
					route = intent;
				}
			}
		}
		assertTrue("no intent for the AMap app", route != null);
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		assertTrue(route.getDataString(), route.getDataString().startsWith("androidamap://route?"));
		assertEquals(route.getDataString(), "故宫博物院", route.getData().getQueryParameter("dname"));
		host.waitFor(3000);
		assertNotEquals(ScreenState.NAVIGATING, NaviManager.getInstance().getCurrentState());
	}

	/**
	 * Says the wake word, pauses 2.5 s, says the sentence, then waits 3 s more. Fixed waits are
	 * used because a source change shows up in PrefHelper, not in a navigation state.
	 */
	private void command(String sentence) {
		HeardSpeech.say("萝卜");
		host.waitFor(2500);
		HeardSpeech.say(sentence);
		host.waitFor(3000);
	}
}
