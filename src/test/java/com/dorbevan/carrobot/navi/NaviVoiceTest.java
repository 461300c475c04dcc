/*
 * Drives one full voice navigation from a first start. 导航去天坛公园 leads to the place list, and 第一个 to
 * the route screen, which must show both 最快 and 最短. 开始导航 then starts guidance. The destination is
 * read back from NaviManager, and the navigation history database must hold exactly one entry
 * whose name contains 天坛公园.
 */
package com.dorbevan.carrobot.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbevan.carrobot.ui.screen.manager.NaviManager;
import com.dorbevan.commons.db.entity.NaviHistory;
import com.dorbevan.commons.db.helper.NaviHistoryHelper;
import com.dorbevan.carrobot.ui.screen.manager.NaviManager.ScreenState;
import com.dorbevan.host.DeviceHost;
import com.quavador.standin.HeardSpeech;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** 导航去 a place by voice: the list of places, the routes of the picked one, then guidance, kept in the history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NaviVoiceTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void sentenceToGuidance() {
		host = NaviSteps.home();
		HeardSpeech.say("萝卜");
		HeardSpeech.say("导航去天坛公园");
		assertTrue("no place list", NaviSteps.until(host, ScreenState.SELECT, 20000));
		assertTrue(host.visibleTexts().contains("天坛公园"));

		HeardSpeech.say("第一个");
		assertTrue("no routes", NaviSteps.until(host, ScreenState.SELECT_STATEGY_COUNTDOWN, 20000));
		assertTrue(host.visibleTexts().contains("最快"));
		assertTrue(host.visibleTexts().contains("最短"));

		HeardSpeech.say("开始导航");
		assertTrue("no guidance", NaviSteps.until(host, ScreenState.NAVIGATING, 20000));
		assertEquals("天坛公园", NaviManager.getInstance().getDestPoiInfo().getName());
		// the started navigation is in the navigation history
		List<NaviHistory> history = NaviHistoryHelper.getInstance(host.foreground()).queryHistories();
		// A count of one depends on the first start beginning with an empty history.
		assertEquals(1, history.size());
		// The check uses contains rather than equals, so a stored name with more text around the
		// place still passes.
		assertTrue(history.get(0).getName(), history.get(0).getName().contains("天坛公园"));
	}
}
