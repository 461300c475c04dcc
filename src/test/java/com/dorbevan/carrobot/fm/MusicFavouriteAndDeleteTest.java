/*
 * Uses channels from ChannelFactory directly, with no screen. The fm_music channel's default list
 * comes from the test backend, and its first song is marked as favourite and then deleted. Lists
 * arrive asynchronously through one shared MusicInfoListener into a blocking queue, which the test
 * polls with a 10 s limit. After the favourite, the fm_private channel is rebuilt from the server
 * until the song appears. After the delete, the server playlists of fm_private and fm_music are
 * fetched through MusicHttpApi and must not contain it.
 */
package com.dorbevan.carrobot.fm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorbevan.carrobot.fm.bean.BaseMusicInfo;
import com.dorbevan.carrobot.fm.channel.BaseChannel;
import com.dorbevan.carrobot.kaola.fm.FmCallback;
import com.dorbevan.carrobot.kaola.fm.MusicHttpApi;
import com.dorbevan.commons.db.helper.MusicInfoHelper;
import com.dorbevan.host.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 收藏 and 删除 as the channels report them to the music server: the favourite comes back in the
 * private channel's list; the deleted song is off the favourites and off the music channel's next list.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicFavouriteAndDeleteTest {

	/**
	 * Capacity 4: add throws IllegalStateException once the queue is full, so each delivered list
	 * has to be polled before more than four pile up.
	 */
	private final BlockingQueue<List<? extends BaseMusicInfo>> lists = new ArrayBlockingQueue<>(4);
	private final MusicContent.MusicInfoListener listener = (list, isSearch, query) -> lists.add(list);

	@Test
	public void favouriteIsKeptAndDeleteBlacklists() throws Exception {
		Backend.start();
		BaseChannel music = ChannelFactory.create("fm_music", null);
		music.getDefaultList(listener, "1");
		List<? extends BaseMusicInfo> songs = lists.poll(10, TimeUnit.SECONDS);
		assertNotNull(songs);
		String id = songs.get(0).getId();

		assertTrue(music.setFav(songs.get(0)));
		BaseMusicInfo kept = null;
		// Up to 20 tries 250 ms apart, about 5 s, for the server to return the favourite in the
		// private channel's list.
		for (int i = 0; i < 20 && kept == null; i++) {
			Thread.sleep(250);
			kept = find("fm_private", id);
		}
		assertNotNull("the favourite is not in the private channel", kept);
		assertTrue(kept.ismIsFav());

		music.deleteSong(songs.get(0));
		// One second of real time for the delete to reach the server before both playlists are
		// read.
		Thread.sleep(1000);
		assertFalse(contains(playlist("fm_private"), id));
		assertFalse(contains(playlist("fm_music"), id));
	}

	/** The song in the channel's list as a fresh channel with nothing stored loads it from the server. */
	private BaseMusicInfo find(String channel, String id) throws InterruptedException {
		// Clearing the channel's stored songs first makes the new channel fetch its list from the
		// server rather than from the database.
		MusicInfoHelper.getInstance(RuntimeEnvironment.getApplication()).deleteMusicInfos(channel);
		ChannelFactory.create(channel, null).getDefaultList(listener, "2");
		// If no list arrives within 10 s, poll returns null and the loop below throws a
		// NullPointerException.
		List<? extends BaseMusicInfo> list = lists.poll(10, TimeUnit.SECONDS);
		for (BaseMusicInfo m : list) {
			if (id.equals(m.getId())) {
				return m;
			}
		}
		return null;
	}

	private List<?> playlist(String type) throws InterruptedException {
		BlockingQueue<List<?>> got = new ArrayBlockingQueue<>(1);
		// Only onResultWithExtra feeds the queue. A result delivered through onResult alone leaves
		// it empty, and playlist returns null after 10 s.
		new MusicHttpApi(RuntimeEnvironment.getApplication()).getPlaylist(type, new FmCallback.ListCallback() {
			@Override
			public void onResult(List list, String t) {
			}

			@Override
			public void onResultWithExtra(List list, String t, String extra) {
				got.add(list);
			}
		}, "3");
		return got.poll(10, TimeUnit.SECONDS);
	}

	/**
	 * Casts each element to BaseMusicInfo, so the list must hold only those.
	 */
	private static boolean contains(List<?> list, String id) {
		for (Object o : list) {
			if (id.equals(((BaseMusicInfo) o).getId())) {
				return true;
			}
		}
		return false;
	}
}
