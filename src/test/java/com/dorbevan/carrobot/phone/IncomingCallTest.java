/*
 * Rings the phone twice after start-up. A contact's number brings the call-in confirm screen with
 * the contact's name, and 接听 spoken aloud takes the call off-hook. The second ring, from a number
 * that is not a contact, is left unanswered and must become a missed call that 回拨 dials back.
 * TelephonyManager's call state and CallManager's state are both checked, so a screen change
 * without a matching call state fails.
 */
package com.dorbevan.carrobot.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.dorbevan.carrobot.HomeSteps;
import com.dorbevan.carrobot.ui.screen.manager.CallManager;
import com.dorbevan.carrobot.ui.screen.manager.CallManager.ScreenState;
import com.dorbevan.host.DeviceHost;
import com.quavador.standin.HeardSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A contact's call shows the name and is answered by voice; a ring nobody answers is a missed call, called back by voice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IncomingCallTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void aContactsCallIsAnsweredAnUnansweredRingIsMissedAndCalledBack() {
		host = HomeSteps.firstStart();
		// 3 s after start pass before the first ring.
		host.waitFor(3000);
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);

		// 13800138001 is one of 张三's numbers, so the screen shows the name rather than the number.
		host.phone.ring("13800138001");
		assertTrue("no call-in screen", HomeSteps.until(host, () -> CallManager.getInstance().getCurrentState() == ScreenState.INCALL_CONFIRMING
				&& host.visibleTexts().contains("张三")));
		HeardSpeech.say("接听");
		assertTrue("not answered", HomeSteps.until(host, () -> tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK
				&& CallManager.getInstance().getCurrentState() == ScreenState.OFFHOOKED));
		// The other side ends the call, which moves the state to CALL_END.
		host.phone.hangUp();
		assertTrue(HomeSteps.until(host, () -> CallManager.getInstance().getCurrentState() == ScreenState.CALL_END));

		host.phone.ring("13512345678");
		// A number with no contact is shown grouped 3-4-4.
		assertTrue(HomeSteps.until(host, () -> host.visibleTexts().contains("135 1234 5678")));
		assertTrue("no missed call", HomeSteps.until(host, () -> CallManager.getInstance().getCurrentState() == ScreenState.MISSCALL));
		// The ring was never answered, so the telephony state is still idle.
		assertEquals(TelephonyManager.CALL_STATE_IDLE, tm.getCallState());
		HeardSpeech.say("回拨");
		// dialled() reports the number the phone dialled; a call back must dial the missed number.
		assertTrue("not called back", HomeSteps.until(host, () -> "13512345678".equals(host.phone.dialled())));
	}
}
