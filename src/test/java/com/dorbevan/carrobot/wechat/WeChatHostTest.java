package com.dorbevan.carrobot.wechat;

import static org.junit.Assert.assertTrue;

import com.dorbevan.host.Backend;
import com.dorbevan.host.DeviceHost;
import com.dorbevan.host.WeChatStandIn;
import com.quavador.standin.HeardSpeech;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

/**
 * The start's host with the messenger stand-in, for the WeChat tests: the app launched to its home
 * screen; what the user says, the speech spoken and the screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class WeChatHostTest {

	protected DeviceHost host;
	protected WeChatStandIn wechat;
	private int listened;

	@Before
	public void setUp() throws Exception {
		Backend.start();
		host = new DeviceHost(true);
		wechat = new WeChatStandIn(host);
		beforeLaunch();
		host.launch();
		host.waitFor(5000);
		assertTrue(host.tap("fresh_help_close"));
		host.waitFor(1000);
		listened = sessions();
	}

	/** The devices around the app before it starts: none but the messenger unless a test adds them. */
	protected void beforeLaunch() {
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** Says text to the next listening session (the recognizer's, not the wake word's). */
	protected void say(String text) {
		waitUntil(() -> sessions() > listened, 20000);
		listened = sessions();
		HeardSpeech.say(text);
	}

	private static int sessions() {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AIEngineStandIn")) {
			if (item.msg.startsWith("start cn.asr.rec")) {
				n++;
			}
		}
		return n;
	}

	protected boolean waitUntil(BooleanSupplier condition, long ms) {
		for (long t = 0; t < ms && !condition.getAsBoolean(); t += 250) {
			host.waitFor(250);
		}
		return condition.getAsBoolean();
	}

	/** True once a TTS utterance starting with text has been spoken to its end. */
	protected static boolean spokenToEnd(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TTSManager")) {
			if (item.msg.startsWith("onComplete(") && item.msg.contains("refText:" + text)) {
				return true;
			}
		}
		return false;
	}

	protected static int count(String text) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TTSManager")) {
			if (item.msg.startsWith("onComplete(") && item.msg.contains(text)) {
				n++;
			}
		}
		return n;
	}

	protected static boolean spoken(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TTSManager")) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}
}
