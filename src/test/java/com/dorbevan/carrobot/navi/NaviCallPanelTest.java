/*
 * Starts guidance to a place, then covers an outgoing call made by voice and an incoming ring
 * answered by voice. Throughout, CallPresenter's panel shows while NaviManager's page stays the
 * map. Guidance speech is counted from TTSManager's log before and after the app logs that it is
 * off hook. After hang-up the call timer's log is counted twice to see that it stopped. The log
 * builds up over the whole test, so these checks compare counts taken at two points.
 */
package com.dorbevan.carrobot.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.dorbevan.carrobot.HomeSteps;
import com.dorbevan.carrobot.dialog.widget.CallPresenter;
import com.dorbevan.carrobot.ui.common.TimingView;
import com.dorbevan.carrobot.ui.screen.manager.CallManager;
import com.dorbevan.carrobot.ui.screen.manager.NaviManager;
import com.dorbevan.carrobot.ui.screen.manager.NaviManager.ScreenState;
import com.dorbevan.host.DeviceHost;
import com.quavador.standin.HeardSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** A call while navigating: the small call panel over the map instead of the call page, guidance muted while off hook. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NaviCallPanelTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void callsShowThePanelOverTheMapAndMuteGuidance() {
		// The mock_navi flag is committed to the default preferences before the app starts, so it
		// is already set when guidance begins.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("mock_navi", true).commit();
		host = NaviSteps.home();
		NaviSteps.guide(host, "故宫博物院");

		// 打电话给 a contact with two numbers: the panel lists them over the map
		NaviSteps.wake(host);
		HeardSpeech.say("打电话给张三");
		// The panel lists each number by its last four digits; the test waits until one of them
		// shows.
		assertTrue("no numbers on the panel", HomeSteps.until(host, () -> host.visibleTexts().contains("尾号  9002")));
		assertTrue(CallPresenter.getInstance().isCallScreenShowing());
		// The panel is drawn over the map: the page jumper still reports the navigation page.
		assertTrue(NaviManager.getInstance().getJumper().currentIsNaviPage());
		HeardSpeech.say("取消");
		assertTrue("the panel stayed", HomeSteps.until(host, () -> !CallPresenter.getInstance().isCallScreenShowing()));

		// a ring: the panel again, the page stays the map; answered, guidance is not spoken
		host.phone.ring("13800138001");
		assertTrue("no panel for the ring", HomeSteps.until(host, () -> CallPresenter.getInstance().isCallScreenShowing()));
		// A ring does not end guidance: the state stays NAVIGATING.
		assertEquals(ScreenState.NAVIGATING, NaviManager.getInstance().getCurrentState());
		assertTrue(NaviManager.getInstance().getJumper().currentIsNaviPage());
		HeardSpeech.say("接听");
		assertTrue("not answered", HomeSteps.until(host, () -> CallManager.getInstance().getCurrentState() == CallManager.ScreenState.OFFHOOKED));
		// Once the call is off hook, the panel shows the contact's name.
		assertTrue("the panel is blank during the call", HomeSteps.until(host, () -> host.visibleTexts().contains("张三")));
		// The count is taken before the off-hook log line appears, so any guidance completed while
		// off hook would raise it.
		int spoken = guidanceSpoken();
		assertTrue("no guidance dropped during the call", HomeSteps.until(host, () -> logged("NavigationScreenView", "offhooked:true")));
		assertEquals(spoken, guidanceSpoken());
		host.phone.hangUp();
		assertTrue("the panel stayed after the call", HomeSteps.until(host, () -> !CallPresenter.getInstance().isCallScreenShowing()));
		// The full call page was never created during the test.
		assertFalse(logged("CallScreenView", "onCreateView"));
		// the call time stops with the panel
		host.waitFor(1000);
		// The first count comes one second after hang-up, so any pending tick has landed; the
		// second comes three seconds later. Equal counts mean the timer stopped.
		int ticks = callTimeTicks();
		// the wake word armed again after the call settles before the host closes
		host.waitFor(3000);
		assertEquals("the call time ticks on after the call", ticks, callTimeTicks());
	}

	/**
	 * Each log line under TimingView's class name counts as one tick.
	 */
	private static int callTimeTicks() {
		return ShadowLog.getLogsForTag(TimingView.class.getName()).size();
	}

	private static int guidanceSpoken() {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TTSManager")) {
			// Only completed speech of the navigation type counts as guidance.
			if (item.msg.startsWith("onComplete(), ttsInfo: [type:NaviType")) {
				n++;
			}
		}
		return n;
	}

	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}
}
