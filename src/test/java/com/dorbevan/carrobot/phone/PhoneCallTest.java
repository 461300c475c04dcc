/*
 * Calls by voice twice. 张三 has two numbers, so they are listed and the state is SELECTING; 第二个
 * picks one, 呼叫 dials it, and 挂断 ends the call with the telephony state back to idle. 李四 has a
 * single number, so the dialog goes straight to the confirm screen and dials with no further
 * command. TelephonyManager, CallManager's state and the phone's last dialled number are checked
 * together at each step.
 */
package com.dorbevan.carrobot.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** Calling by voice: a contact's numbers are listed and the one chosen is dialled, then hung up; one number waits for the confirm. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneCallTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void severalNumbersAreListedTheChosenIsDialledAndHungUpOneNumberWaitsForTheConfirm() {
		host = HomeSteps.firstStart();
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);

		HeardSpeech.say("萝卜");
		HeardSpeech.say("打电话给张三");
		// Both numbers must be on screen before choosing.
		assertTrue("no list of 张三's numbers", HomeSteps.until(host, () -> host.visibleTexts().contains("13900139002")
				&& host.visibleTexts().contains("13800138001")));
		assertEquals(ScreenState.SELECTING, CallManager.getInstance().getCurrentState());
		// 第二个 picks the second entry; the dial below shows that it is 13900139002.
		HeardSpeech.say("第二个");
		assertTrue(HomeSteps.until(host, () -> CallManager.getInstance().getCurrentState() == ScreenState.OUTCALL_CONFIRMING));
		assertTrue(host.visibleTexts().contains("张三"));
		HeardSpeech.say("呼叫");
		assertTrue("not dialled", HomeSteps.until(host, () -> tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK));
		assertEquals("13900139002", host.phone.dialled());
		// OUTCALL_DAILING follows once the call is off-hook.
		assertTrue(HomeSteps.until(host, () -> CallManager.getInstance().getCurrentState() == ScreenState.OUTCALL_DAILING));

		// The wake word precedes every spoken command in these tests, including the hang-up during
		// the call.
		HeardSpeech.say("萝卜");
		HeardSpeech.say("挂断");
		assertTrue("not hung up", HomeSteps.until(host, () -> tm.getCallState() == TelephonyManager.CALL_STATE_IDLE
				&& CallManager.getInstance().getCurrentState() == ScreenState.CALL_END));

		HeardSpeech.say("萝卜");
		HeardSpeech.say("打电话给李四");
		assertTrue(HomeSteps.until(host, () -> CallManager.getInstance().getCurrentState() == ScreenState.OUTCALL_CONFIRMING));
		assertTrue(host.visibleTexts().contains("李四"));
		// With a single number, the confirm screen shows the name but not the number.
		assertFalse(host.visibleTexts().contains("13700137003"));
		// No 呼叫 is spoken here: the call must go through once the confirm countdown ends.
		assertTrue("the countdown did not end in the call", HomeSteps.until(host, () -> "13700137003".equals(host.phone.dialled())));
	}
}
