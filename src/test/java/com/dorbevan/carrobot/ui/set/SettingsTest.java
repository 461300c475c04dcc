package com.dorbevan.carrobot.ui.set;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.carrobot.android.socketconnect.socket.SocketClient;
import com.carrobot.hud.HudStandIn;
import com.dorbevan.carrobot.hud.HudSteps;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.host.DeviceHost;
import com.dorbevan.util.PrefHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * The settings overlay as the user reaches it: 打开设置 shows the first page of three items with their
 * states, a tap toggles an item through the dialog, 下一页 pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	private DeviceHost host;
	private HudStandIn hud;
	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		host.close();
		hud.stop();
	}

	/**
	 * This assigns the fields that tearDown closes, so every test must call it before anything
	 * else.
	 */
	private void start() throws Exception {
		hud = new HudStandIn(SocketClient.DEFAULT_PORT, new File("target/hud-test"));
		host = HudSteps.home(hud);
	}

	@Test
	public void pagerShowsThreeItemsWithTheirStatePagesAndATapTogglesAnItem() throws Exception {
		start();
		SettingSteps.command(host, "打开设置");
		assertTrue("no settings page", SettingSteps.until(host, "路况播报"));
		List<String> page = host.visibleTexts();
		assertTrue(page.toString(), page.containsAll(java.util.Arrays.asList("路况播报", "\"关闭路况\"", "电子狗", "蓝牙遥控器")));
		assertFalse(page.contains("导航地图"));
		// Road-state reporting starts on, which is why its item offers "关闭路况".
		assertTrue(PrefHelper.isRoadStateOn(app));

		// A tap while speech is pending only stops the speech (SetScreenView.onSetItemClicked).
		for (int i = 0; i < 60 && TTSManager.getInstance().hasPendingSpeech(); i++) {
			// A tap while speech is pending only stops the speech, so this waits up to 60 × 250 ms
			// = 15 s for speech to end, then one more second.
			host.waitFor(250);
		}
		host.waitFor(1000);
		assertTrue(host.tap("set_position_1"));
		// After the tap the item's label flips to "打开路况", the stored flag reads false and a "关"
		// state text appears.
		assertTrue("the item keeps its state", SettingSteps.until(host, "\"打开路况\""));
		assertFalse(PrefHelper.isRoadStateOn(app));
		assertTrue(host.visibleTexts().contains("关"));
		host.waitFor(4000);

		SettingSteps.command(host, "下一页");
		// The second page shows 导航地图 and no longer shows the first page's 路况播报.
		assertTrue("no next page", SettingSteps.until(host, "导航地图"));
		assertFalse(host.visibleTexts().contains("路况播报"));
	}

}
