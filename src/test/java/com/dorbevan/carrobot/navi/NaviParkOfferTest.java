/*
 * Exercises NearbyParkSearch on its own, with a listener that collects each offered car park in
 * found. Remaining distances of 1200 and 1000 must not start a search. A step from 1100 to 990
 * must yield exactly one park, 法华寺街停车场, less than 1000 m away, and the spoken offer must appear in
 * the TTSManager log. After reset, 故宫博物院 crossing from 1500 to 900 must offer nothing.
 */
package com.dorbevan.carrobot.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.carrobot.navigation.logic.NearbyParkSearch;
import com.dorbevan.host.DeviceHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** The car park near the destination: searched when the distance left falls below 1000 m, offered when within 1 km of it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NaviParkOfferTest {

	private DeviceHost host;
	/**
	 * Filled from the listener callback and cleared together with search.reset() before the second
	 * destination.
	 */
	private final List<PoiInfo> found = new ArrayList<>();

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void theNearestCarParkIsOfferedAt1000mLeft() {
		host = NaviSteps.home();
		NearbyParkSearch search = new NearbyParkSearch();
		search.setListener((poi, speak) -> found.add(poi));

		PoiInfo temple = new PoiInfo(39.882163, 116.406605, "天坛公园");
		search.setDestination(temple, 1200);
		// Exactly 1000 is not below 1000, so no search may start.
		search.setDestination(temple, 1000);
		host.waitFor(2000);
		assertTrue("searched before 1000 m", found.isEmpty());

		search.setDestination(temple, 1100);
		search.setDestination(temple, 990);
		for (int i = 0; i < 40 && found.isEmpty(); i++) {
			host.waitFor(250);
		}
		assertEquals(1, found.size());
		assertEquals("法华寺街停车场", found.get(0).getName());
		// The park's distance must be positive and within the 1 km limit.
		assertTrue(String.valueOf(found.get(0).getDistance()), found.get(0).getDistance() > 0 && found.get(0).getDistance() < 1000);
		for (int i = 0; i < 40 && !spoken("为您找到距离目的地最近的停车场，是否需要导航？"); i++) {
			host.waitFor(250);
		}
		assertTrue("offer not spoken", spoken("为您找到距离目的地最近的停车场，是否需要导航？"));

		// the nearest car park of 故宫博物院 (天安门东停车场) is more than 1 km from it: nothing is offered
		search.reset();
		found.clear();
		PoiInfo palace = new PoiInfo(39.916345, 116.397155, "故宫博物院");
		search.setDestination(palace, 1500);
		search.setDestination(palace, 900);
		host.waitFor(3000);
		assertTrue("a car park beyond 1 km offered", found.isEmpty());
	}

	/**
	 * Counts only completed speech of the exact text, as the TTS log records it between refText:
	 * and a following space.
	 */
	private static boolean spoken(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TTSManager")) {
			if (item.msg.contains("onComplete(), ttsInfo: [type:CommType ,refText:" + text + " ")) {
				return true;
			}
		}
		return false;
	}
}
