/*
 * Runs a full guidance to 北京站 and ends it through NaviSteps, so the place has been navigated to
 * before the start screen opens. The wake word and a bare 导航 must reach INIT within 20 s, and the
 * visible texts must include 北京站. Choosing 第一个 from that list must plan routes again, and 开始导航
 * must restart guidance to the same destination.
 */
package com.dorbevan.carrobot.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbevan.carrobot.ui.screen.manager.NaviManager;
import com.dorbevan.carrobot.ui.screen.manager.NaviManager.ScreenState;
import com.dorbevan.host.DeviceHost;
import com.quavador.standin.HeardSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A started navigation shows in the start screen's history (导航), and 第一个 there navigates to it again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NaviHistoryTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void historyWrittenAndReused() {
		host = NaviSteps.home();
		NaviSteps.guide(host, "北京站");
		NaviSteps.exit(host);

		HeardSpeech.say("萝卜");
		HeardSpeech.say("导航");
		assertTrue("no start screen", NaviSteps.until(host, ScreenState.INIT, 20000));
		assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("北京站"));
		HeardSpeech.say("第一个");
		assertTrue("no routes again", NaviSteps.until(host, ScreenState.SELECT_STATEGY_COUNTDOWN, 20000));
		HeardSpeech.say("开始导航");
		assertTrue("no guidance again", NaviSteps.until(host, ScreenState.NAVIGATING, 20000));
		// Reading the destination from NaviManager ties the new guidance to the picked history
		// row, not just to the text on screen.
		assertEquals("北京站", NaviManager.getInstance().getDestPoiInfo().getName());
	}
}
