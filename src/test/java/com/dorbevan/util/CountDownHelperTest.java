/*
 * Runs CountDownHelper on Robolectric's main looper under a comma-decimal default locale, and
 * checks the exact listener calls of a three-second countdown.
 */
package com.dorbevan.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The countdown of the splash prompt and the route choice on a device whose language writes 4,00. */
@RunWith(RobolectricTestRunner.class)
public class CountDownHelperTest {

	/**
	 * Captured when JUnit builds the test instance, before the test changes the default, so
	 * tearDown can restore it for later tests.
	 */
	private final Locale before = Locale.getDefault();

	@After
	public void tearDown() {
		Locale.setDefault(before);
	}

	@Test
	public void secondsCountDownUnderACommaDecimalLocale() {
		Locale.setDefault(Locale.GERMANY);
		List<Integer> seconds = new ArrayList<>();
		CountDownHelper helper = new CountDownHelper();
		helper.setListener(new CountDownHelper.CountDownListener() {
			@Override
			public void onSecondsChanged(int second) {
				seconds.add(second);
			}

			@Override
			public void onFinished(String downId) {
				seconds.add(-1);
			}
		});
		helper.startCountDown(3000);
		// Advances the looper clock 500 ms past the 3000 ms countdown so the final callback has
		// fired before the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals(List.of(2, 2, 2, 1, -1), seconds);
	}
}
