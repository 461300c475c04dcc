/*
 * Controls the music player by voice from the home screen against the test backend, checking each
 * effect on FmStateMachine, FmPreferences or the platform AudioManager. Every sentence goes
 * through command(). It says the wake word and waits for HeardSpeech to empty its queue, then says
 * the sentence and waits again, then runs the device long enough for the reply. waitUntil polls a
 * condition for up to 100 × 250 ms of device time.
 */
package com.dorbevan.carrobot.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.dorbevan.carrobot.fm.bean.BaseMusicInfo;
import com.dorbevan.carrobot.kaola.fm.CategoryMapper;
import com.dorbevan.carrobot.ui.fm.FmStateMachine;
import com.dorbevan.host.Backend;
import com.dorbevan.host.DeviceHost;
import com.quavador.standin.HeardSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The music by voice, each sentence after the wake word: 下一首 plays another song, 暂停 / 继续
 * pause and resume, 播放新闻频道 sets the channel and 换台 moves to the next one in the table,
 * 大声点 / 小声点 step the music volume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicControlTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void nextPauseResumeChannelAndVolumeByVoice() throws Exception {
		Backend.start();
		host = MusicSteps.home();
		command("我想听歌");
		assertTrue(MusicSteps.waitForState(host, FmStateMachine.FMState.FM_PLAYING));
		// The id of the song playing before 下一首; the check afterwards needs a different id.
		String first = FmStateMachine.getInstance().getCurrentMusicBean().getId();

		command("下一首");
		// All three must hold together: the machine is playing, the current song has a new id, and
		// that song's own state is PLAY.
		assertTrue("no other song", waitUntil(() -> FmStateMachine.getInstance().getState() == FmStateMachine.FMState.FM_PLAYING
				&& !first.equals(FmStateMachine.getInstance().getCurrentMusicBean().getId())
				&& FmStateMachine.getInstance().getCurrentMusicBean().getmState() == BaseMusicInfo.ItemState.PLAY));

		command("暂停");
		assertTrue(MusicSteps.waitForState(host, FmStateMachine.FMState.FM_PAUSE));
		command("继续");
		assertTrue(MusicSteps.waitForState(host, FmStateMachine.FMState.FM_PLAYING));

		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// A quarter of the maximum music volume, truncated. If the maximum were 15, the step would
		// be 3, which also becomes the starting volume, so 大声点 must give 6 and 小声点 must bring it
		// back to 3.
		int step = (int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.25f);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, step, 0);
		command("大声点");
		assertEquals(2 * step, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		command("小声点");
		assertEquals(step, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		command("播放新闻频道");
		assertTrue("not on the news", waitUntil(() -> "fm_news".equals(FmPreferences.getChannel())));
		// Read from the channel table before 换台, so the expected target is the entry that follows
		// fm_news.
		String next = CategoryMapper.FmChannelTable.getNextChannel("fm_news");
		command("换台");
		assertTrue("not on the next channel", waitUntil(() -> next.equals(FmPreferences.getChannel())));
	}

	/** The wake word, then the sentence once the wake word is heard; returns when it is heard. */
	private void command(String sentence) {
		HeardSpeech.say("萝卜");
		waitUntil(() -> HeardSpeech.pending() == 0);
		HeardSpeech.say(sentence);
		waitUntil(() -> HeardSpeech.pending() == 0);
		// Device time grows with the sentence: 1500 ms plus 150 ms per character, so 下一首 gets 1950
		// ms.
		host.waitFor(1500 + 150L * sentence.length());
	}

	/**
	 * Checks before each wait, so a condition that already holds returns at once. After 100
	 * checks, about 25 s, it returns false. command() ignores that result, while the test turns it
	 * into an assertion.
	 */
	private boolean waitUntil(java.util.function.BooleanSupplier done) {
		for (int i = 0; i < 100; i++) {
			if (done.getAsBoolean()) {
				return true;
			}
			host.waitFor(250);
		}
		return false;
	}
}
