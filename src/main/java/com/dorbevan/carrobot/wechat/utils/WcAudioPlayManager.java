package com.dorbevan.carrobot.wechat.utils;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import com.dorbevan.aibase.common.AILog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays one audio file or URL at a time (WeChat voice messages, the splash sound) with a
 * MediaPlayer. Listeners hear onPlayReady once the source is prepared and playing starts, and
 * onPlayComplete when it ends or fails, so a waiting speech queue always moves on. stop() ends
 * playback silently.
 */
public class WcAudioPlayManager {

	public interface PlayListener {
		void onPlayComplete();

		void onPlayReady();
	}

	private static final String TAG = "WcAudioPlayManager";
	private static WcAudioPlayManager instance;

	private final List<PlayListener> listeners = new CopyOnWriteArrayList<PlayListener>();
	private MediaPlayer player;

	public static synchronized WcAudioPlayManager getInstance() {
		if (instance == null) {
			instance = new WcAudioPlayManager();
		}
		return instance;
	}

	private WcAudioPlayManager() {
	}

	public void addListener(PlayListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(PlayListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The splash screen's name for play: its sound replaces whatever plays now the same way.
	 */
	public void playAudio(String path) {
		play(path);
	}

	/**
	 * Stops whatever plays now and starts the given source.
	 */
	public synchronized void play(String path) {
		stop();
		AILog.d(TAG, "play:" + path);
		final MediaPlayer mp = new MediaPlayer();
		player = mp;
		mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer p) {
				if (p != player) {
					return;
				}
				p.start();
				for (PlayListener l : listeners) {
					l.onPlayReady();
				}
			}
		});
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer p) {
				finish(p);
			}
		});
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer p, int what, int extra) {
				AILog.w(TAG, "play error what:" + what + ", extra:" + extra);
				finish(p);
				return true;
			}
		});
		try {
			mp.setDataSource(path);
			mp.prepareAsync();
		} catch (Exception e) {
			AILog.e(TAG, "play failed:" + path, e);
			finish(mp);
		}
	}

	private synchronized void finish(MediaPlayer p) {
		if (p != player) {
			return;
		}
		p.release();
		player = null;
		for (PlayListener l : listeners) {
			l.onPlayComplete();
		}
	}

	public synchronized void stop() {
		if (player != null) {
			MediaPlayer p = player;
			player = null;
			try {
				p.stop();
			} catch (IllegalStateException e) {
				// not started yet
			}
			p.release();
		}
	}

	public void release() {
		stop();
	}
}
