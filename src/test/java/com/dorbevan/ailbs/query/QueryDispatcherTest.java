/*
 * Drives QueryDispatcher.createQuery with a KeywordQuery whose keyword string joins several
 * keywords with "|", for the city 北京市 and the AMAP source, and records whatever its callback
 * reports. The search helper then runs the main looper in 50 ms steps until a callback has
 * arrived. The assertions can therefore read answers.get(0) directly after each search.
 */
package com.dorbevan.ailbs.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorbevan.ailbs.LbsManager;
import com.dorbevan.ailbs.base.QueryOption;
import com.dorbevan.ailbs.base.QueryResult;
import com.dorbevan.ailbs.base.QuerySource;
import com.dorbevan.ailbs.base.callback.ResultCallback;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.ailbs.query2.KeywordQuery;
import com.dorbevan.ailbs.result.PoiInfoList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A spoken place with several keywords: one search per keyword, the hits merged without repeats. */
@RunWith(RobolectricTestRunner.class)
public class QueryDispatcherTest {

	/**
	 * Holds each callback outcome: the QueryResult on success or the Integer error code on
	 * failure. It is cleared between searches so that index 0 belongs to the search just made.
	 */
	private final List<Object> answers = new ArrayList<>();

	@Before
	public void setUp() {
		// Runs before each test so that the LbsManager singleton has the application context by
		// the time a query is dispatched.
		LbsManager.getInstance().init(RuntimeEnvironment.getApplication());
	}

	@Test
	public void keywordsAreSearchedInTurnAndTheSamePlaceIsKeptOnce() {
		search("天坛|公园");
		List<PoiInfo> pois = ((PoiInfoList) answers.get(0)).getPois();
		// 天坛公园 and its three gates, each once though both keywords find them
		assertEquals(4, pois.size());
		// The four names go into a HashSet to check that they differ: any repeated name would
		// shrink the set below 4.
		assertEquals(4, new java.util.HashSet<>(java.util.Arrays.asList(pois.get(0).getName(), pois.get(1).getName(),
				pois.get(2).getName(), pois.get(3).getName())).size());
		assertTrue(pois.get(0).getName().contains("天坛公园"));

		answers.clear();
		search("天安门|故宫");
		pois = ((PoiInfoList) answers.get(0)).getPois();
		// The hits follow the order of the keywords: the first matches 天安门, the first keyword, and
		// the second matches 故宫.
		assertTrue(pois.get(0).getName().contains("天安门"));
		assertTrue(pois.get(1).getName().contains("故宫"));
	}

	@Test
	public void noHitForAnyKeywordIsAFailure() {
		search("火星基地|月球车站");
		// onFailure stores the error as an Integer, which must equal 31. A success would store a
		// QueryResult instead and fail this comparison.
		assertEquals(31, answers.get(0));
	}

	private void search(String keywords) {
		QueryDispatcher.createQuery(new KeywordQuery().setKeyword(keywords).setCity("北京市"), new ResultCallback() {
			@Override
			public void onSuccess(QueryOption option, QueryResult result) {
				answers.add(result);
			}

			@Override
			public void onFailure(QueryOption option, int error, String message) {
				answers.add(error);
			}
		}, QuerySource.AMAP);
		// Allows up to 200 rounds of 50 ms looper time, about 10 s in all. If no callback arrives,
		// answers stays empty and the caller's get(0) throws.
		for (int i = 0; i < 200 && answers.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
