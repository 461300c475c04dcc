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

/** A shared WeChat location offers 导航; saying it plans the routes to the location. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharedLocationTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		PushMessageNotifier.getInstance().stop();
		host.close();
	}

	@Test
	public void naviOnTheSharedLocationStartsTheNavigation() {
		host = NaviSteps.home();
		PushMessageNotifier.getInstance().addMessage(new PushMessage(PushMessage.MsgType.WC_LOCATION, "天坛公园", 39.882163, 116.406605));
		for (int t = 0; t < 80 && !host.visibleTexts().contains("位置消息"); t++) {
			host.waitFor(250);
		}
		assertTrue("no 导航 offered", host.visibleTexts().contains("位置消息") && host.visibleTexts().contains("导航"));
		HeardSpeech.say("导航");
		// the location's own coordinates: its routes at once
		assertTrue("no routes", NaviSteps.until(host, ScreenState.SELECT_STATEGY_COUNTDOWN, 20000));
	}
}
