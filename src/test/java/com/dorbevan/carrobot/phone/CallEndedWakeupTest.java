/*
 * Starts the home screen, places an outgoing call by voice, lets the host's phone end it from the
 * other side, and then checks that the wake word still opens the assistant. TelephonyManager's
 * call state confirms the dial went off-hook before the hang-up.
 */
package com.dorbevan.carrobot.phone;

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

/** A call the other side ends re-arms the wake word: 萝卜 wakes the assistant afterwards. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallEndedWakeupTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void theWakeWordWakesAfterTheOtherSideHangsUp() {
		host = HomeSteps.firstStart();
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);

		HeardSpeech.say("萝卜");
		HeardSpeech.say("打电话给李四");
		// 呼叫 is spoken only once the confirm screen is up, so it answers that prompt.
		assertTrue(HomeSteps.until(host, () -> CallManager.getInstance().getCurrentState() == ScreenState.OUTCALL_CONFIRMING));
		HeardSpeech.say("呼叫");
		assertTrue("not dialled", HomeSteps.until(host, () -> tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK));
		// The call stays up for 3 s before the other side hangs up.
		host.waitFor(3000);
		host.phone.hangUp();
		// The call screen is closed once 挂断 is gone; 3 s more pass before the wake word is tried.
		assertTrue(HomeSteps.until(host, () -> !host.visibleTexts().contains("挂断")));
		host.waitFor(3000);

		HeardSpeech.say("萝卜");
		// 你可以这样说 appearing on screen is the sign that the assistant woke.
		assertTrue("the wake word is dead after the call", HomeSteps.until(host, () -> host.visibleTexts().contains("你可以这样说")));
	}
}
