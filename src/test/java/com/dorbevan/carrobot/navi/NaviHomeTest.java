/*
 * Takes the home address from unset to used. A first start must have no stored home, so 回家 has to
 * ask for it, shown by ASKCOMMSITE and the prompt text. 天坛公园, 第一个 and 开始导航 then pass through the
 * place list, the routes and guidance, after which PrefHelper must hold that place. After
 * NaviSteps.exit, a second 回家 must skip both the question and the list.
 */
package com.dorbevan.carrobot.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorbevan.carrobot.LauncherApplication;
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

/** 回家 with no home asks for it; the place picked is kept when its navigation starts; then 回家 plans its route at once. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NaviHomeTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void homeSetThenUsed() {
		host = NaviSteps.home();
		// With no stored home, the first 回家 has to ask, and that is what the next assertions test.
		assertNull(PrefHelper.getHomeAddress(LauncherApplication.getAppContext()));
		HeardSpeech.say("萝卜");
		HeardSpeech.say("回家");
		assertTrue("home not asked", NaviSteps.until(host, ScreenState.ASKCOMMSITE, 20000));
		assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("请说出家的地址"));
		HeardSpeech.say("天坛公园");
		assertTrue("no place list", NaviSteps.until(host, ScreenState.SELECT, 20000));
		HeardSpeech.say("第一个");
		assertTrue("no routes", NaviSteps.until(host, ScreenState.SELECT_STATEGY_COUNTDOWN, 20000));
		HeardSpeech.say("开始导航");
		assertTrue("no guidance", NaviSteps.until(host, ScreenState.NAVIGATING, 20000));
		// The stored home is read only once NAVIGATING is reached, and only its name is compared.
		assertEquals("天坛公园", PrefHelper.getHomeAddress(LauncherApplication.getAppContext()).getName());

		NaviSteps.exit(host);

		HeardSpeech.say("萝卜");
		HeardSpeech.say("回家");
		// There is no ASKCOMMSITE or SELECT wait here. Reaching the route countdown directly is
		// the proof that the stored home was used.
		assertTrue("no routes home", NaviSteps.until(host, ScreenState.SELECT_STATEGY_COUNTDOWN, 20000));
		HeardSpeech.say("开始导航");
		assertTrue("no guidance home", NaviSteps.until(host, ScreenState.NAVIGATING, 20000));
		assertEquals("天坛公园", NaviManager.getInstance().getDestPoiInfo().getName());
	}
}
