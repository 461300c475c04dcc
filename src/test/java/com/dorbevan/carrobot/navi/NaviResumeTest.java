/*
 * Starts and ends a guidance to 北京站 through NaviSteps, then opens the start screen with 导航. A
 * second wake word there must show 继续导航 in quotes within 20 s. Saying it must lead to the route
 * countdown, and 开始导航 must lead to guidance whose destination is again 北京站.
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

/**
 * A navigation left before arrival stays unfinished: the start screen's voice help offers 继续导航,
 * and 继续导航 plans the routes to that destination again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NaviResumeTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void unfinishedNavigationResumes() {
		host = NaviSteps.home();
		NaviSteps.guide(host, "北京站");
		NaviSteps.exit(host);

		HeardSpeech.say("萝卜");
		HeardSpeech.say("导航");
		assertTrue("no start screen", NaviSteps.until(host, ScreenState.INIT, 20000));
		// The wake word on the start screen brings up its voice help, where the resume command is
		// listed.
		HeardSpeech.say("萝卜");
		// The quotes are part of the expected text, so a plain 继续导航 elsewhere on screen does not
		// end the wait.
		for (int t = 0; t < 80 && !host.visibleTexts().contains("\"继续导航\""); t++) {
			host.waitFor(250);
		}
		assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("\"继续导航\""));
		HeardSpeech.say("继续导航");
		assertTrue("not resumed", NaviSteps.until(host, ScreenState.SELECT_STATEGY_COUNTDOWN, 20000));
		HeardSpeech.say("开始导航");
		assertTrue("no guidance again", NaviSteps.until(host, ScreenState.NAVIGATING, 20000));
		assertEquals("北京站", NaviManager.getInstance().getDestPoiInfo().getName());
	}
}
