/*
 * Turns off the phone link and asks to call 张三; the error overlay must show, the call state must
 * stay IDLE, and nothing may be dialled. 返回 closes the overlay, the link is restored, and the same
 * request must then bring up 张三's number list.
 */
package com.dorbevan.carrobot.phone;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorbevan.carrobot.HomeSteps;
import com.dorbevan.carrobot.ui.screen.manager.CallManager;
import com.dorbevan.carrobot.ui.screen.manager.CallManager.ScreenState;
import com.dorbevan.host.DeviceHost;
import com.quavador.standin.HeardSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** No phone link: 打电话 shows the call error overlay and dials nothing; the link back, the call goes ahead. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneLinkTest {

	/**
	 * The exact overlay text, checked both for its presence and for its absence.
	 */
	private static final String NO_LINK = "蓝牙未连接，请在手机的蓝牙设置中连接“Carrobot-HUD”";

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void withoutTheLinkTheCallErrorShowsWithItTheCallGoesAhead() {
		host = HomeSteps.firstStart();

		host.phone.link(false);
		HeardSpeech.say("萝卜");
		HeardSpeech.say("打电话给张三");
		assertTrue("no call error", HomeSteps.until(host, () -> host.visibleTexts().contains(NO_LINK)));
		// IDLE together with a null dialled number shows that the request stopped before any call
		// was placed.
		assertTrue(CallManager.getInstance().getCurrentState() == ScreenState.IDLE);
		assertNull(host.phone.dialled());

		HeardSpeech.say("萝卜");
		HeardSpeech.say("返回");
		// The overlay must be gone before the link returns, so the second request starts from the
		// plain screen.
		assertTrue(HomeSteps.until(host, () -> !host.visibleTexts().contains(NO_LINK)));
		host.phone.link(true);
		HeardSpeech.say("萝卜");
		HeardSpeech.say("打电话给张三");
		// With the link back, the request reaches the number list, as in PhoneCallTest.
		assertTrue("no list of 张三's numbers", HomeSteps.until(host, () -> host.visibleTexts().contains("13900139002")));
	}
}
