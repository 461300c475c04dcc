package com.dorbevan.carrobot.ui.set;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.carrobot.android.socketconnect.socket.SocketClient;
import com.carrobot.hud.HudStandIn;
import com.dorbevan.carrobot.hud.HudSteps;
import com.dorbevan.host.DeviceHost;
import com.dorbevan.util.PrefHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * Settings said by voice go through the dialog's task_setting and SettingManager to their preference,
 * the settings item shows the new state, and the tip is spoken.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingByVoiceTest {

	private DeviceHost host;
	private HudStandIn hud;
	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		host.close();
		hud.stop();
	}

	private void start() throws Exception {
		hud = new HudStandIn(SocketClient.DEFAULT_PORT, new File("target/hud-test"));
		host = HudSteps.home(hud);
	}

	@Test
	public void settingsSaidByVoiceChangeTheirPreferenceAndSpeakTheTip() throws Exception {
		start();
		assertTrue(PrefHelper.isWatchDogStateOn(app));
		SettingSteps.command(host, "关闭电子狗");
		// Polls up to 40 times at 250 ms, about 10 s in all, and stops early once the tip has been
		// spoken.
		for (int i = 0; i < 40 && !spoken("电子狗已关闭"); i++) {
			host.waitFor(250);
		}
		assertFalse(PrefHelper.isWatchDogStateOn(app));
		assertTrue("tip not spoken", spoken("电子狗已关闭"));
		assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("\"打开电子狗\""));
		host.waitFor(3000);

		assertFalse(PrefHelper.isChatOpen(app));
		SettingSteps.command(host, "打开闲聊");
		for (int i = 0; i < 40 && !spoken("闲聊已打开"); i++) {
			host.waitFor(250);
		}
		assertTrue(PrefHelper.isChatOpen(app));
		assertTrue("tip not spoken", spoken("闲聊已打开"));
	}

	/**
	 * Unlike TrafficSteps.spoken, this matches a TipType entry with the text right after refText:
	 * and followed by a space, so a longer sentence that merely contains the text does not count.
	 */
	private static boolean spoken(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TTSManager")) {
			if (item.msg.contains("onComplete(), ttsInfo: [type:TipType ,refText:" + text + " ")) {
				return true;
			}
		}
		return false;
	}
}
