/*
 * Asks whether the way to 天坛公园 is jammed and waits until the summary ending in 要导航过去吗？ has been
 * spoken. At that point the traffic state must be SEARCH_COMPLETE, and the screen must show both
 * the question and 确定. Saying 取消 must then return the traffic state to IDLE.
 */
package com.dorbevan.carrobot.traffic;

import static org.junit.Assert.assertEquals;
import static com.dorbevan.carrobot.HomeSteps.until;
import static com.dorbevan.carrobot.traffic.TrafficSteps.spoken;
import static org.junit.Assert.assertTrue;

import com.dorbevan.carrobot.HomeSteps;
import com.dorbevan.carrobot.ui.screen.manager.TrafficManager;
import com.dorbevan.carrobot.ui.screen.manager.TrafficManager.TrafficState;
import com.dorbevan.host.DeviceHost;
import com.quavador.standin.HeardSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** "去X堵不堵": the place is found, the route planned on the traffic page, its summary spoken with the confirm bar; 取消 leaves. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrafficToPlaceTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void theRouteToThePlaceIsSummarisedAndWaitsForTheConfirmCancelLeaves() {
		host = HomeSteps.firstStart();

		HeardSpeech.say("萝卜");
		HeardSpeech.say("去天坛公园堵不堵");
		assertTrue("no route summary", until(host, () -> spoken("要导航过去吗？")));
		// The state is read right after the question is spoken, so it is checked while the confirm
		// bar is waiting for an answer.
		assertEquals(TrafficState.SEARCH_COMPLETE, TrafficManager.getInstance().getTrafficState());
		assertTrue(host.visibleTexts().contains("要导航过去吗？"));
		assertTrue(host.visibleTexts().contains("确定"));

		// No 萝卜 comes before 取消, so the answer has to be heard while the bar waits.
		HeardSpeech.say("取消");
		assertTrue("取消 did not leave the traffic page",
				until(host, () -> TrafficManager.getInstance().getTrafficState() == TrafficState.IDLE));
	}
}
