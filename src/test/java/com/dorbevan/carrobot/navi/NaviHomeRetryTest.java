/*
 * Asks 回家 on a first start, which must reach ASKCOMMSITE. It then says a place the search is
 * expected not to find (月球基地) and, right after it, a real one. The test passes when the second
 * answer reaches the place list showing 天坛公园北门, so the question must stay open after the failed
 * search.
 */
package com.dorbevan.carrobot.navi;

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

/** A home address not found (没找到，请重说) is asked for again: the next place said is searched as the address. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NaviHomeRetryTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void aHomeNotFoundIsAskedForAgain() {
		host = NaviSteps.home();
		HeardSpeech.say("萝卜");
		HeardSpeech.say("回家");
		assertTrue("home not asked", NaviSteps.until(host, ScreenState.ASKCOMMSITE, 20000));
		HeardSpeech.say("月球基地");
		HeardSpeech.say("天坛公园");
		// The limit is 30 s rather than 20 s because it covers the failed search and then the
		// second one.
		assertTrue("no place list", NaviSteps.until(host, ScreenState.SELECT, 30000));
		assertTrue(host.visibleTexts().contains("天坛公园北门"));
	}
}
