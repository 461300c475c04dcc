/*
 * Adds a WeChat location message for 天坛公园 to PushMessageNotifier. It polls the TTSManager log for
 * up to 20 s until the question about it has been spoken in full. A bare 导航 must then plan routes
 * within 20 s. The test then waits for 请说开始导航 and one more second without asserting anything.
 */
package com.dorbevan.carrobot.navi;

import static org.junit.Assert.assertTrue;

import com.dorbevan.carrobot.notification.PushMessage;
import com.dorbevan.carrobot.notification.PushMessageNotifier;
import com.dorbevan.carrobot.ui.screen.manager.NaviManager.ScreenState;
import com.dorbevan.host.DeviceHost;
import com.quavador.standin.HeardSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** A place pushed to the car (a shared WeChat location) is asked about; 导航 plans the routes to it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NaviPushTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void pushedPlaceIsNavigatedTo() {
		host = NaviSteps.home();
		PushMessageNotifier.getInstance().addMessage(new PushMessage(PushMessage.MsgType.WC_LOCATION, "天坛公园", 39.882163, 116.406605));
		for (int t = 0; t < 80 && !asked(); t++) {
			host.waitFor(250);
		}
		assertTrue("the pushed place was not asked about", asked());
		HeardSpeech.say("导航");
		assertTrue("no routes to the pushed place", NaviSteps.until(host, ScreenState.SELECT_STATEGY_COUNTDOWN, 20000));
		// the first route is read out; the screen draws the others when that ends
		for (int t = 0; t < 80 && !spoken("请说开始导航"); t++) {
			host.waitFor(250);
		}
		// No assertion follows. The second lets the screen finish drawing the other routes before
		// tearDown closes the host.
		host.waitFor(1000);
	}

	private static boolean asked() {
		return spoken("收到位置天坛公园，要导航过去吗？");
	}

	/**
	 * A line must start with onComplete, so speech that has begun but not finished does not count.
	 */
	private static boolean spoken(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TTSManager")) {
			if (item.msg.startsWith("onComplete") && item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}
}
