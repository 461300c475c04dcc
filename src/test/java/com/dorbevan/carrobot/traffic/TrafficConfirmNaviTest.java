/*
 * Starts from the first-start home screen, asks by voice whether the way to 天坛公园 is jammed, and
 * waits for the route summary's question. It then says 确定 without a wake word. The test expects
 * navigation's route-choice countdown to begin and the traffic state to be back at IDLE. It then
 * waits for the first route to be read out before the host closes.
 */
package com.dorbevan.carrobot.traffic;

import static org.junit.Assert.assertEquals;
import static com.dorbevan.carrobot.HomeSteps.until;
import static com.dorbevan.carrobot.traffic.TrafficSteps.spoken;
import static org.junit.Assert.assertTrue;

import com.dorbevan.carrobot.HomeSteps;
import com.dorbevan.carrobot.ui.screen.manager.NaviManager;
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

/** 确定 on the confirm bar of "去X堵不堵" leaves the traffic page for the routes to the place. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrafficConfirmNaviTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void confirmPlansTheRoutesToThePlace() {
		host = HomeSteps.firstStart();

		HeardSpeech.say("萝卜");
		HeardSpeech.say("去天坛公园堵不堵");
		assertTrue("no route summary", until(host, () -> spoken("要导航过去吗？")));
		HeardSpeech.say("确定");
		assertTrue("确定 did not plan the routes to the place", until(host, () ->
				NaviManager.getInstance().getCurrentState() == NaviManager.ScreenState.SELECT_STATEGY_COUNTDOWN));
		assertEquals(TrafficState.IDLE, TrafficManager.getInstance().getTrafficState());
		// the first route is read out; the screen draws the others when that ends
		until(host, () -> spoken("请说开始导航"));
		host.waitFor(1000);
	}
}
