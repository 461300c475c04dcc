/*
 * Opens the 王府井 place list through NaviSteps and speaks two ordinals back to back, with no wait
 * between them. If 第六个 were taken as a choice, the routes and the marked place would differ. The
 * test requires routes within 30 s and ScreenState.MARK to name the third row, 东来顺饭庄(王府井店).
 */
package com.dorbevan.carrobot.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbevan.carrobot.ui.screen.manager.NaviManager.ScreenState;
import com.dorbevan.host.DeviceHost;
import com.quavador.standin.HeardSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** 第六个 on a page of three is no item of the list: the list stays and 第三个 is heard next. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NaviListNumberTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void aNumberPastFiveIsNoneOfTheList() {
		host = NaviSteps.home();
		NaviSteps.placeList(host, "王府井");
		HeardSpeech.say("第六个");
		HeardSpeech.say("第三个");
		// The 30 s limit allows both utterances to be handled in turn.
		assertTrue("no routes", NaviSteps.until(host, ScreenState.SELECT_STATEGY_COUNTDOWN, 30000));
		assertEquals("东来顺饭庄(王府井店)", ScreenState.MARK.getPoiInfo().getName());
	}
}
