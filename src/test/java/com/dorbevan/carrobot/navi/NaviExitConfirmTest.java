/*
 * Drives one voice session from start to finish. NaviSteps starts guidance to 北京站. The wake word
 * and 退出导航 must bring up the exit confirmation within 20 s, and 取消 must return the state machine
 * to NAVIGATING. NaviSteps.exit then asks again and answers 确定, waiting for IDLE.
 */
package com.dorbevan.carrobot.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbevan.carrobot.activity.MainActivity;
import com.dorbevan.carrobot.ui.screen.manager.NaviManager;
import com.dorbevan.carrobot.ui.screen.manager.NaviManager.ScreenState;
import com.dorbevan.host.DeviceHost;
import com.quavador.standin.HeardSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** 退出导航 asks: 取消 goes on navigating, 确定 ends the navigation and returns home. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NaviExitConfirmTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void cancelGoesOnConfirmEnds() {
		host = NaviSteps.home();
		NaviSteps.guide(host, "北京站");

		NaviSteps.wake(host);
		HeardSpeech.say("退出导航");
		assertTrue("not asked", NaviSteps.until(host, ScreenState.NAVIEXIT_CONFIRM, 20000));
		HeardSpeech.say("取消");
		assertTrue("navigation did not go on", NaviSteps.until(host, ScreenState.NAVIGATING, 20000));

		// Exit runs only after the cancel has shown that guidance went on. Its own wait for IDLE
		// is what shows that 确定 ended the navigation.
		NaviSteps.exit(host);
		assertEquals(MainActivity.class, host.foreground().getClass());
		// The home activity in front, showing 投屏帮助, is the check that the app went back home.
		assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("投屏帮助"));
	}
}
