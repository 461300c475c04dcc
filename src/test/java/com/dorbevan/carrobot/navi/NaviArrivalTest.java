package com.dorbevan.carrobot.navi;

import static org.junit.Assert.assertTrue;

import com.dorbevan.carrobot.ui.screen.manager.NaviManager.ScreenState;
import com.dorbevan.host.DeviceHost;
import com.quavador.standin.HeardSpeech;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A place reached during guidance: the end report (distance, time, overspeed count), then home. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NaviArrivalTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		System.clearProperty("amap.location");
		host.close();
	}

	@Test
	public void arrivalShowsTheReport() {
		host = NaviSteps.home();
		HeardSpeech.say("萝卜");
		HeardSpeech.say("导航去故宫博物院");
		assertTrue("no routes", NaviSteps.until(host, ScreenState.SELECT_STATEGY_COUNTDOWN, 20000));
		HeardSpeech.say("开始导航");
		assertTrue("no guidance", NaviSteps.until(host, ScreenState.NAVIGATING, 20000));

		// the car reaches the gate of the palace: the device's position is there
		System.setProperty("amap.location", "39.916345,116.397155");
		assertTrue("no report", NaviSteps.until(host, ScreenState.NAVIEND, 30000));
		List<String> report = host.visibleTexts();
		assertTrue(report.toString(), report.contains("超速次数"));
		assertTrue("no home screen", NaviSteps.until(host, ScreenState.IDLE, 20000));
	}
}
