/*
 * Tests the 120 s threshold of RouteRecalculator's advice against a real route time. plannedTime
 * first runs the same avoid-congestion drive search between 天安门 and 天坛公园 and takes the first
 * route's time. Each recalculate call then builds a RouteRecalculator whose NaviInfo claims a
 * given number of seconds left. At planned + 120 the no-better-route answer must be spoken and the
 * offer must not. At planned + 121 the offer must be spoken.
 */
package com.dorbevan.carrobot.navi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbevan.ailbs.base.QueryOption;
import com.dorbevan.ailbs.base.QueryResult;
import com.dorbevan.ailbs.base.callback.ResultCallback;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.ailbs.navi.bean.NaviInfo;
import com.dorbevan.ailbs.route.RouteSearchEntry;
import com.dorbevan.ailbs.route.base.RouteStrategy;
import com.dorbevan.ailbs.route.request.RouteRequest;
import com.dorbevan.ailbs.route.result.RouteResult;
import com.dorbevan.carrobot.MapEnv;
import com.dorbevan.carrobot.navigation.logic.RouteRecalculator;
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

/** Re-route advice: a re-planned route is offered (and spoken) only when it is more than 120 s faster than the time left. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NaviRecalculateAdviceTest {

	/**
	 * The spoken offer and the spoken no-better-route answer, both matched exactly by spoken().
	 */
	private static final String OFFER = "为您找到躲避拥堵路线，是否切换？";
	private static final String NONE = "没有找到更优路线";

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void aRouteIsOfferedOnlyWhenMoreThan120sFaster() {
		host = NaviSteps.home();
		int planned = plannedTime();

		// The new route saves exactly 120 s here, which must not be enough for an offer.
		recalculate(planned + 120);
		assertTrue("no answer", waitSpoken(NONE));
		// The no-offer check means something only after NONE has been spoken, because then the
		// answer is known to be complete.
		assertFalse("offered at 120 s", spoken(OFFER));

		// Lines from the first call stay in the log. This case therefore relies on OFFER never
		// having been spoken in the first.
		recalculate(planned + 121);
		assertTrue("not offered above 120 s", waitSpoken(OFFER));
	}

	private static PoiInfo start() {
		return new PoiInfo(39.908692, 116.397477, "天安门");
	}

	private static PoiInfo end() {
		return new PoiInfo(39.882163, 116.406605, "天坛公园");
	}

	/** The time of the route the recalculation plans, as the route search answers it. */
	private int plannedTime() {
		// Filled by the callback, which can arrive after searchDriveRoute returns. A failure adds
		// -1, so the wait ends and the assertion below fails.
		final List<Integer> times = new ArrayList<>();
		RouteSearchEntry.searchDriveRoute(new RouteRequest().setStart(start()).setEnd(end())
				.setStrategies(new RouteStrategy[]{RouteStrategy.AvoidCongestionAndFast}), new ResultCallback() {
			@Override
			public void onSuccess(QueryOption option, QueryResult result) {
				times.add(((RouteResult) result).getRoutes().get(0).getAllTime());
			}

			@Override
			public void onFailure(QueryOption option, int code, String message) {
				times.add(-1);
			}
		}, MapEnv.getSearchProvider(host.foreground()));
		for (int i = 0; i < 80 && times.isEmpty(); i++) {
			host.waitFor(250);
		}
		// For example, a planned 900 s makes the two calls claim 1020 s and 1021 s left.
		assertTrue("no route", !times.isEmpty() && times.get(0) > 0);
		return times.get(0);
	}

	/** Guidance reports retainTime seconds left when the user asks for the avoid-congestion route. */
	private void recalculate(int retainTime) {
		NaviInfo info = new NaviInfo();
		info.setPathRetainTime(retainTime);
		// A new recalculator for each call keeps the two cases from sharing state.
		RouteRecalculator recalculator = new RouteRecalculator();
		recalculator.setNaviInfo(info);
		recalculator.recalculateRoute(host.foreground(), start(), end(), RouteStrategy.AvoidCongestionAndFast);
	}

	private boolean waitSpoken(String text) {
		for (int i = 0; i < 60 && !spoken(text); i++) {
			host.waitFor(250);
		}
		return spoken(text);
	}

	private static boolean spoken(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TTSManager")) {
			if (item.msg.contains("onComplete(), ttsInfo: [type:CommType ,refText:" + text + " ")) {
				return true;
			}
		}
		return false;
	}
}
