/*
 * Stores a traffic map zoom of 18 before the app starts, opens the traffic map by voice, zooms in
 * twice, and then closes the map. The first 放大地图 must raise the stored zoom to 19 and speak 地图已放大.
 * The second one, already at 19, must speak the maximum-level notice and leave the zoom at 19.
 * 退出路况 must bring the traffic state back to IDLE.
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
import com.dorbevan.util.PrefHelper;
import com.quavador.standin.HeardSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** 查看路况 opens the traffic map; 放大地图 zooms up to level 19, where the map's notice is spoken; 退出路况 closes it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrafficMapTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void theTrafficMapOpensZoomsToItsLimitAndCloses() {
		// Starting at 18, one step below the limit of 19, lets a single zoom-in reach the limit
		// and the next one run into it.
		PrefHelper.setTrafficMapZoom(RuntimeEnvironment.getApplication(), 18);
		host = HomeSteps.firstStart();

		HeardSpeech.say("萝卜");
		HeardSpeech.say("查看路况");
		assertTrue("no traffic map", until(host, () -> TrafficManager.getInstance().getTrafficState() == TrafficState.TRAFFIC));

		HeardSpeech.say("萝卜");
		HeardSpeech.say("放大地图");
		assertTrue(until(host, () -> spoken("地图已放大")));
		// A delta of 0 demands exactly 19, so a partial step or a step past the limit fails.
		assertEquals(19f, PrefHelper.getTrafficMapZoom(RuntimeEnvironment.getApplication()), 0f);
		HeardSpeech.say("萝卜");
		HeardSpeech.say("放大地图");
		assertTrue("no notice at level 19", until(host, () -> spoken("已经是最大级别了")));
		assertEquals(19f, PrefHelper.getTrafficMapZoom(RuntimeEnvironment.getApplication()), 0f);

		HeardSpeech.say("萝卜");
		HeardSpeech.say("退出路况");
		assertTrue("退出路况 did not close the map",
				until(host, () -> TrafficManager.getInstance().getTrafficState() == TrafficState.IDLE));
	}
}
