package com.dorbevan.carrobot.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbevan.carrobot.HomeSteps;
import com.dorbevan.carrobot.fm.bean.LocalMusicInfo;
import com.dorbevan.carrobot.model.LocalMusicData;
import com.dorbevan.carrobot.ui.fm.FmStateMachine;
import com.dorbevan.host.DeviceHost;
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
 * music grammar: after 点歌 the local recognizer takes 我想听 a local song, which the local channel plays;
 * 我想听专辑 plays the local song of that album.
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
		host = MusicSteps.home();
		// The update service reads the media store on its own thread, which a slow machine may not finish at once.
		assertTrue("no local songs", HomeSteps.until(host, () -> LocalMusicData.getInstance().hasMusics()));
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
		assertTrue(MusicSteps.waitForState(host, FmStateMachine.FMState.FM_PLAYING));
		assertTrue(FmStateMachine.getInstance().getCurrentMusicBean() instanceof LocalMusicInfo);
		assertEquals("茉莉花", FmStateMachine.getInstance().getCurrentMusicBean().getmSongName());

		HeardSpeech.say("萝卜");
		host.waitFor(3000);
		HeardSpeech.say("我想听专辑岛国之情歌");
		assertTrue("the album's song does not play", HomeSteps.until(host, () -> FmStateMachine.getInstance().getCurrentMusicBean() != null
				&& "月亮代表我的心".equals(FmStateMachine.getInstance().getCurrentMusicBean().getmSongName())));
	}
}
