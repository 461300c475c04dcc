/*
 * Opens the 王府井 list, says 下一页, and waits up to 20 s for 王府井希尔顿酒店 to appear as the sign of the new
 * page. The extra 2 s and the SELECT check catch a page turn taken as a pick. 第一个 must then choose
 * the first row of the new page, which is read back from ScreenState.MARK.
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

/** 下一页 on the place list turns the page and picks nothing (the page's notice is no choice); 第一个 then picks its first row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NaviPageTurnTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void aPageTurnPicksNothing() {
		host = NaviSteps.home();
		NaviSteps.placeList(host, "王府井");
		HeardSpeech.say("下一页");
		for (int i = 0; i < 80 && !host.visibleTexts().contains("王府井希尔顿酒店"); i++) {
			host.waitFor(250);
		}
		// Gives a page turn wrongly taken as a choice time to leave SELECT before the state is
		// read.
		host.waitFor(2000);
		assertEquals(ScreenState.SELECT, NaviManager.getInstance().getCurrentState());

		HeardSpeech.say("第一个");
		assertTrue("no routes", NaviSteps.until(host, ScreenState.SELECT_STATEGY_COUNTDOWN, 20000));
		assertEquals("王府井希尔顿酒店", ScreenState.MARK.getPoiInfo().getName());
	}
}
