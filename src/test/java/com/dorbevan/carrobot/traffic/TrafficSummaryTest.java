/*
 * Builds a RouteInfo by hand and calls TrafficQuery's private static parseTrafficResponse through
 * reflection to check the spoken summary text. Every route gets the same two 1000 m steps, and the
 * statuses are passed as alternating status and length arguments.
 */
package com.dorbevan.carrobot.traffic;

import static org.junit.Assert.assertEquals;

import com.dorbevan.ailbs.bean.RouteInfo;
import com.dorbevan.ailbs.bean.TrafficStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The route's spoken summary: jams (BAD and WORST) with their roads, slow stretches, or clear. */
@RunWith(RobolectricTestRunner.class)
public class TrafficSummaryTest {

	@Test
	public void jamsAndSlowStretchesAreSummedAndTheJammedRoadsNamed() throws Exception {
		// BAD 600 plus WORST 300 gives 900 m of jam, all within the first 1000 m, so 长安街 is named
		// with 900米. SLOW 1100 is written as 1.1公里.
		assertEquals("路线上拥堵900米，缓行1.1公里，长安街堵900米，",
				summary(TrafficStatus.Status.BAD, 600, TrafficStatus.Status.WORST, 300, TrafficStatus.Status.SLOW, 1100));
		// GOOD 1000 covers the whole first step, so the WORST 300 falls on 前门大街, and GOOD
		// stretches are left out of the sums.
		assertEquals("路线上拥堵300米，前门大街堵300米，",
				summary(TrafficStatus.Status.GOOD, 1000, TrafficStatus.Status.WORST, 300, TrafficStatus.Status.GOOD, 700));
		assertEquals("路线上缓行1.2公里，",
				summary(TrafficStatus.Status.SLOW, 1200, TrafficStatus.Status.GOOD, 800));
		// With no BAD, WORST or SLOW stretch, only 路线畅通 is given.
		assertEquals("路线畅通，", summary(TrafficStatus.Status.GOOD, 2000));
	}

	/** A route of two 1 km steps (长安街, then 前门大街) with the given statuses and lengths in turn. */
	private static String summary(Object... statuses) throws Exception {
		RouteInfo route = new RouteInfo();
		List<RouteInfo.RouteStep> steps = new ArrayList<RouteInfo.RouteStep>();
		for (String road : new String[]{"长安街", "前门大街"}) {
			RouteInfo.RouteStep step = new RouteInfo.RouteStep();
			step.setInstruction(road);
			step.setDistance(1000);
			steps.add(step);
		}
		route.setRouteSteps(steps);
		List<TrafficStatus> list = new ArrayList<TrafficStatus>();
		// Arguments are read in pairs, so there must be an even number of them, each pair a Status
		// and then an Integer, or the casts fail.
		for (int i = 0; i < statuses.length; i += 2) {
			TrafficStatus status = new TrafficStatus();
			status.setStatus((TrafficStatus.Status) statuses[i]);
			status.setLength((Integer) statuses[i + 1]);
			list.add(status);
		}
		route.setTrafficStatuses(list);
		Method parse = TrafficQuery.class.getDeclaredMethod("parseTrafficResponse", RouteInfo.class);
		parse.setAccessible(true);
		return (String) parse.invoke(null, route);
	}
}
