package com.dorbevan.carrobot.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbevan.carrobot.ui.fm.FmStateMachine;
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

/**
 * 我想听歌 after the wake word opens the FM screen with the channel tabs, the local songs (the saved
 * channel, local at first) play and the song's title and singer show. 我想听 a song the device lacks
 * is found on the music server and played on the music channel; a song found nowhere is said so
 * (the state machine's own text) and the channel's list plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicOpenPlayAndSearchTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void iWantToListenOpensTheFmScreenPlaysAndSearches() throws Exception {
		Backend.start();
		host = MusicSteps.home();

		HeardSpeech.say("萝卜");
		host.waitFor(3000);
		HeardSpeech.say("我想听歌");
		assertTrue("nothing plays", MusicSteps.waitForState(host, FmStateMachine.FMState.FM_PLAYING));
		assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("本地"));
		String song = FmStateMachine.getInstance().getCurrentMusicBean().getmSongName();
		assertTrue(host.visibleTexts().contains(song));
		assertTrue(host.visibleTexts().contains(FmStateMachine.getInstance().getCurrentMusicBean().getmArtist()));
		assertEquals("fm_local", FmPreferences.getChannel());

		HeardSpeech.say("萝卜");
		host.waitFor(3000);
		HeardSpeech.say("我想听海阔天空");
		host.waitFor(3000);
		assertTrue(MusicSteps.waitForState(host, FmStateMachine.FMState.FM_PLAYING));
		assertEquals("海阔天空", FmStateMachine.getInstance().getCurrentMusicBean().getmSongName());
		assertEquals("fm_music", FmPreferences.getChannel());

		HeardSpeech.say("萝卜");
		host.waitFor(3000);
		HeardSpeech.say("我想听没有这首歌");
		host.waitFor(3000);
		assertTrue(MusicSteps.waitForState(host, FmStateMachine.FMState.FM_PLAYING));
		assertTrue(spoken().contains("没有找到哦"));
	}

	private String spoken() {
		StringBuilder sb = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TTSManager")) {
			sb.append(item.msg).append('\n');
		}
		return sb.toString();
	}
}
