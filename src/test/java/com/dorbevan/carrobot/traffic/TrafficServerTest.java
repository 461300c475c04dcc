package com.dorbevan.carrobot.traffic;

import static com.dorbevan.carrobot.HomeSteps.until;
import static com.dorbevan.carrobot.traffic.TrafficSteps.spoken;
import static org.junit.Assert.assertTrue;

import com.dorbevan.carrobot.HomeSteps;
import com.dorbevan.host.Backend;
import com.dorbevan.host.DeviceHost;
import com.quavador.standin.HeardSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * 前面堵不堵 and a road's name 堵不堵 go to the traffic server, whose overview is spoken; a road it does
 * not know gives the code's text to look at the map, a server that can't be reached the error text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrafficServerTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
		Backend.stop();
	}

	@Test
	public void theServersOverviewIsSpokenAnUnknownRoadOrNoServerGivesTheFailureText() throws Exception {
		Backend.start();
		host = HomeSteps.firstStart();

		HeardSpeech.say("萝卜");
		HeardSpeech.say("前面堵不堵");
		assertTrue("the road ahead was not spoken", until(host, () -> spoken("前方2公里长安街")));

		HeardSpeech.say("萝卜");
		HeardSpeech.say("平安大街堵不堵");
		assertTrue("an unknown road did not give the failure text", until(host, () -> spoken("请在地图上查看路况")));

		Backend.stop();
		HeardSpeech.say("萝卜");
		HeardSpeech.say("长安街堵不堵");
		assertTrue("no server did not give the error text", until(host, () -> spoken("路况查询失败")));
	}
}
