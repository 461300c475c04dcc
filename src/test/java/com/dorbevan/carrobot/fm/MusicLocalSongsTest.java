package com.dorbevan.carrobot.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbevan.carrobot.fm.bean.LocalMusicInfo;
import com.dorbevan.carrobot.model.LocalMusicData;
import com.dorbevan.carrobot.ui.fm.FmStateMachine;
import com.dorbevan.host.DeviceHost;
import com.dorbevan.host.DeviceMediaInfo;
import com.quavador.standin.HeardSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's songs of 30 s and more come from the media store into the local list and the local
 * music grammar: after 点歌 the local recognizer takes 我想听 a local song, which the local channel plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicLocalSongsTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void aLocalSongByItsNameThroughTheLocalGrammar() throws Exception {
		DeviceMediaInfo.install();
		// Road reports off, as a user can set: their speech would cut into the music's own.
		com.dorbevan.util.PrefHelper.setRoadStateOn(org.robolectric.RuntimeEnvironment.getApplication(), false);
		host = new DeviceHost(true);
		host.launch();
		host.waitFor(5000);
		assertTrue(host.tap("fresh_help_close"));
		List<String> names = new ArrayList<>();
		for (LocalMusicInfo song : LocalMusicData.getInstance().getMusics()) {
			names.add(song.getmSongName());
		}
		assertEquals("[小城故事, 月亮代表我的心, 茉莉花]", names.toString());

		HeardSpeech.say("萝卜");
		host.waitFor(3000);
		HeardSpeech.say("点歌");
		host.waitFor(3000);
		HeardSpeech.say("我想听茉莉花");
		for (int i = 0; i < 60 && FmStateMachine.getInstance().getState() != FmStateMachine.FMState.FM_PLAYING; i++) {
			host.waitFor(250);
		}
		assertEquals(FmStateMachine.FMState.FM_PLAYING, FmStateMachine.getInstance().getState());
		assertTrue(FmStateMachine.getInstance().getCurrentMusicBean() instanceof LocalMusicInfo);
		assertEquals("茉莉花", FmStateMachine.getInstance().getCurrentMusicBean().getmSongName());
	}
}
