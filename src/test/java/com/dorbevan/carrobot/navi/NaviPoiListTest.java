/*
 * Says 导航去天坛公园 and works through its place list, whose selector view reports two pages. 下一页 must
 * move the view to index 1, showing 天坛公园东门. 第二个 on that one-row page must leave the state at
 * SELECT after 6 s. 第一个 must then plan routes for 天坛公园东门, and a text containing 秒 must appear for
 * the countdown.
 */
package com.dorbevan.carrobot.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.ui.common.CommonSelectorView;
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

/** The place list's follow-ups: the next page, an index the page lacks, an index on the page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NaviPoiListTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void pageThenOutOfRangeThenIndex() {
		host = NaviSteps.home();
		HeardSpeech.say("萝卜");
		HeardSpeech.say("导航去天坛公园");
		assertTrue("no place list", NaviSteps.until(host, ScreenState.SELECT, 20000));
		CommonSelectorView list = host.foreground().findViewById(R.id.navigation_selector_view);
		// The count is two, and after 下一页 getCurrentItem is 1, so the view counts pages from zero.
		assertEquals(2, list.getTotalCount());

		HeardSpeech.say("下一页");
		for (int i = 0; i < 80 && !host.visibleTexts().contains("天坛公园东门"); i++) {
			host.waitFor(250);
		}
		assertEquals(1, list.getCurrentItem());
		assertTrue(host.visibleTexts().contains("天坛公园东门"));

		// the second page holds one place: 第二个 is none, the list stays
		HeardSpeech.say("第二个");
		// A fixed 6 s wait is used because the expected outcome is that nothing changes, which
		// until() cannot wait for.
		host.waitFor(6000);
		assertEquals(ScreenState.SELECT, NaviManager.getInstance().getCurrentState());

		HeardSpeech.say("第一个");
		assertTrue("no routes", NaviSteps.until(host, ScreenState.SELECT_STATEGY_COUNTDOWN, 20000));
		assertEquals("天坛公园东门", ScreenState.MARK.getPoiInfo().getName());
		// the first route is spoken, then its countdown runs
		for (int i = 0; i < 80 && !host.visibleTexts().toString().contains("秒"); i++) {
			host.waitFor(250);
		}
		assertTrue(host.visibleTexts().toString(), host.visibleTexts().toString().contains("秒"));
	}
}
