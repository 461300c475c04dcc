/*
 * Asks whether the way to a place that no search finds is jammed, and waits for 没找到，请重说 to be
 * spoken. It then asks for plain navigation to 北京南站 and expects the route-choice countdown while
 * the traffic state is IDLE. This shows that the failed traffic question did not keep the traffic
 * flow open, so 导航去 is handled as navigation.
 */
package com.dorbevan.carrobot.traffic;

import static com.dorbevan.carrobot.HomeSteps.until;
import static com.dorbevan.carrobot.traffic.TrafficSteps.spoken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbevan.carrobot.HomeSteps;
import com.dorbevan.carrobot.ui.screen.manager.NaviManager;
import com.dorbevan.carrobot.ui.screen.manager.NaviManager.ScreenState;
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

/** "去X堵不堵" for a place no search finds: 没找到，请重说 is spoken and the question ends; 导航去 is navigation again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrafficPlaceNotFoundTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void aPlaceNotFoundIsSpokenAndEndsTheQuestion() {
		host = HomeSteps.firstStart();
		HeardSpeech.say("萝卜");
		HeardSpeech.say("去火星基地堵不堵");
		assertTrue("not spoken", until(host, () -> spoken("没找到，请重说")));
		HeardSpeech.say("萝卜");
		HeardSpeech.say("导航去北京南站");
		assertTrue("no routes", until(host, () -> NaviManager.getInstance().getCurrentState() == ScreenState.SELECT_STATEGY_COUNTDOWN));
		// This is checked after the routes appear, because a traffic state other than IDLE at this
		// point would mean the unfound place left the traffic question open.
		assertEquals(TrafficState.IDLE, TrafficManager.getInstance().getTrafficState());
	}
}
