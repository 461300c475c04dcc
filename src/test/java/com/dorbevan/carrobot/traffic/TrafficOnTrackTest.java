package com.dorbevan.carrobot.traffic;

import static com.dorbevan.carrobot.HomeSteps.until;
import static com.dorbevan.carrobot.traffic.TrafficSteps.spoken;
import static org.junit.Assert.assertTrue;

import com.dorbevan.carrobot.amap.LocationManager2;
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
 * While the recorded track plays (the start's track), its GPS fixes come with their satellites, so
 * the position is kept and 前面堵不堵 asks the traffic server about the road ahead of the moving car.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrafficOnTrackTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
		Backend.stop();
	}

	@Test
	public void theRoadAheadIsAskedFromTheReplayedGpsPosition() throws Exception {
		Backend.start();
		host = new DeviceHost(true);
		host.track("track/changan-east.txt");
		host.launch();
		host.waitFor(5000);
		assertTrue(host.tap("fresh_help_close"));
		assertTrue("no GPS fix kept", until(host, () -> LocationManager2.getInstance().getSpeed() > 0));

		HeardSpeech.say("萝卜");
		HeardSpeech.say("前面堵不堵");
		assertTrue("the road ahead was not spoken", until(host, () -> spoken("前方2公里长安街")));
	}
}
