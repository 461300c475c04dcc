/*
 * Starts music, leaves it and starts it again by voice, giving each sentence the wake word first
 * and 6 s of device time. It then says 设置好了 without the wake word. The test passes once any log
 * message contains "set fmtx default :true", polled through HomeSteps.until for up to 30 s.
 */
package com.dorbevan.carrobot.fm;

import static com.dorbevan.carrobot.HomeSteps.until;
import static org.junit.Assert.assertTrue;

import com.dorbevan.host.Backend;
import com.dorbevan.host.DeviceHost;
import com.quavador.standin.HeardSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** The FM screen's second start asks for the FM transmitter and listens: 设置好了 answers it (FM_TX_ENABLE). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicFmTransmitterTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void theQuestionHearsItsAnswer() throws Exception {
		Backend.start();
		host = MusicSteps.home();
		for (String sentence : new String[] {"我想听歌", "退出音乐", "我想听歌"}) {
			HeardSpeech.say("萝卜");
			HeardSpeech.say(sentence);
			host.waitFor(6000);
		}
		// Said without the wake word, so it only takes effect if the FM screen is still listening
		// after asking its question.
		HeardSpeech.say("设置好了");
		assertTrue("not answered", until(host, () -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("set fmtx default :true"))));
	}
}
