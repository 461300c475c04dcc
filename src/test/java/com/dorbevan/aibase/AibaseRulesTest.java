/*
 * Checks aibase's plain helpers against fixed inputs: splitting and Chinese wording of distances
 * and durations, Chinese number words, and AITimer's timers by name. The timer test uses the
 * shared AITimer instance under its own names and cancels them before it ends.
 */
package com.dorbevan.aibase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbevan.aibase.common.AITimer;
import com.dorbevan.aibase.common.NumberFormatCNUtils;
import com.dorbevan.aibase.common.UnitConversionUtil;

import org.junit.Test;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The rules of aibase's plain helpers: units, Chinese numbers, timers by name. */
public class AibaseRulesTest {

	@Test
	public void unitsSplitAndWordAtTheirBoundaries() {
		// Metres split as kilometres and metres; 999.9 stays under 1000, and the fraction is
		// dropped.
		assertArrayEquals(new int[] {0, 999}, UnitConversionUtil.formatMeter(999.9f));
		assertArrayEquals(new int[] {1, 0}, UnitConversionUtil.formatMeter(1000f));
		// Seconds split as hours, minutes and seconds: 3601 is 1 h 0 min 1 s.
		assertArrayEquals(new int[] {0, 59, 59}, UnitConversionUtil.formatSecond(3599));
		assertArrayEquals(new int[] {1, 0, 1}, UnitConversionUtil.formatSecond(3601));

		assertEquals("999米", UnitConversionUtil.formatMeterToCnStr(999));
		assertEquals("1公里", UnitConversionUtil.formatMeterToCnStr(1000));
		// Kilometres are given to one decimal: 1550 m is 1.55 km and reads as 1.6.
		assertEquals("1.6公里", UnitConversionUtil.formatMeterToCnStr(1550));
		// A negative distance gives empty text.
		assertEquals("", UnitConversionUtil.formatMeterToCnStr(-1));
		// 2 km plus 450 m is 2.45, formatted with one decimal as 2.5.
		assertEquals("2.5", UnitConversionUtil.format(2 + 450 / 1000f));

		assertEquals("59秒", UnitConversionUtil.formatSecondToCnStr(59));
		assertEquals("1分钟", UnitConversionUtil.formatSecondToCnStr(60));
		assertEquals("2小时", UnitConversionUtil.formatSecondToCnStr(7200));
		// Zero parts are left out: 7200 s has no minutes and 3660 s no seconds.
		assertEquals("1小时1分钟", UnitConversionUtil.formatSecondToCnStr(3660));
	}

	@Test
	public void numbersReadAsChineseWords() {
		// Each pair is input and expected words; the input is also the assertion message, so a
		// failure names its case. The cases cover zeros inside a number, ten without a leading
		// one, the 万 and 亿 groups, a sign and the largest int.
		String[][] cases = {
				{"0", "零"}, {"10", "十"}, {"15", "十五"}, {"101", "一百零一"}, {"110", "一百一十"},
				{"1001", "一千零一"}, {"10010", "一万零一十"}, {"100000", "十万"}, {"100010", "十万零一十"},
				{"100000001", "一亿零一"}, {"100010000", "一亿零一万"}, {"-7", "负七"},
				{String.valueOf(Integer.MAX_VALUE), "二十一亿四千七百四十八万三千六百四十七"},
		};
		for (String[] c : cases) {
			assertEquals(c[0], c[1], NumberFormatCNUtils.numberProcess(Integer.parseInt(c[0])));
		}
	}

	@Test
	public void tasksUnderOneNameAllRunAndAreCancelledTogether() throws Exception {
		final List<String> ran = new CopyOnWriteArrayList<>();
		final CountDownLatch both = new CountDownLatch(2);
		AITimer timer = AITimer.getInstance();
		// Two tasks under one name, first after 20 ms and then every second, and a third under
		// another name delayed by 400 ms.
		timer.startTimer(record(ran, "first", both), "aibase-test", 20, 1000);
		timer.startTimer(record(ran, "second", both), "aibase-test", 20, 1000);
		timer.startTimer(record(ran, "other", null), "aibase-other", 400);
		// Waits until each of the two repeating tasks has run once.
		assertTrue(both.await(2, TimeUnit.SECONDS));

		// Cancelling a name is expected to cancel every task under it; the other task is cancelled
		// before its 400 ms delay runs out.
		timer.cancelTimer("aibase-test");
		timer.cancelTimer("aibase-other");
		// 1.3 s covers the next one-second repeat, so any task still scheduled would add to ran.
		Thread.sleep(1300);
		assertEquals(2, ran.size());
		assertTrue(ran.containsAll(List.of("first", "second")));
	}

	/**
	 * Builds a task that records its name and counts down the latch when one is given.
	 */
	private static TimerTask record(final List<String> ran, final String name, final CountDownLatch done) {
		return new TimerTask() {
			@Override
			public void run() {
				ran.add(name);
				if (done != null) {
					done.countDown();
				}
			}
		};
	}
}
