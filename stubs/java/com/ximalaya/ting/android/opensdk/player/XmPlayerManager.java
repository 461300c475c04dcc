package com.ximalaya.ting.android.opensdk.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayListControl;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Ximalaya open SDK's player, with the calls of XmlyPlayer, PlayerManager and
 * MainActivity. It plays the tracks CommonRequest hands out (their play URLs are local audio
 * files) through android.media.MediaPlayer, and reports to the status listeners on the main
 * thread: onSoundSwitch and onBufferingStart when a track is taken up, onBufferingStop,
 * onSoundPrepared and onPlayStart once it is ready, onPlayProgress every second while it plays,
 * onPlayPause, onPlayStop, onSoundPlayComplete at its end, onError when it cannot be played. In
 * PLAY_MODEL_SINGLE a track that ends is not followed by the next one.
 */
public class XmPlayerManager {
	private static final String TAG = "XmPlayerManager";
	private static final int PROGRESS_MS = 1000;
	private static XmPlayerManager instance;

	private final List<IXmPlayerStatusListener> listeners = new CopyOnWriteArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private XmPlayListControl.PlayMode playMode = XmPlayListControl.PlayMode.PLAY_MODEL_SINGLE;
	private List<Track> playList = new ArrayList<>();
	private int index = -1;
	private MediaPlayer player;
	private boolean prepared;
	private float leftVolume = 1f;
	private float rightVolume = 1f;

	private final Runnable progress = new Runnable() {
		@Override
		public void run() {
			if (player != null && prepared && player.isPlaying()) {
				int pos = player.getCurrentPosition();
				int duration = player.getDuration();
				for (IXmPlayerStatusListener l : listeners) {
					l.onPlayProgress(pos, duration);
				}
				handler.postDelayed(this, PROGRESS_MS);
			}
		}
	};

	private XmPlayerManager() {
	}

	/** One player for the process; the context is not needed by this stand-in. */
	public static synchronized XmPlayerManager getInstance(Context context) {
		if (instance == null) {
			instance = new XmPlayerManager();
		}
		return instance;
	}

	public void addPlayerStatusListener(IXmPlayerStatusListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removePlayerStatusListener(IXmPlayerStatusListener listener) {
		listeners.remove(listener);
	}

	public void setPlayMode(XmPlayListControl.PlayMode mode) {
		playMode = mode;
	}

	public void setVolume(float left, float right) {
		leftVolume = left;
		rightVolume = right;
		if (player != null) {
			player.setVolume(left, right);
		}
	}

	/** Replaces the play list and plays the track at startIndex. */
	public void playList(List<Track> tracks, int startIndex) {
		playList = new ArrayList<>(tracks);
		if (startIndex < 0 || startIndex >= playList.size()) {
			notifyError(new XmPlayerException(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0, "no track at " + startIndex));
			return;
		}
		playAt(startIndex);
	}

	/** Resumes a paused track, or takes up the current one again after stop() or its end. */
	public void play() {
		if (player != null && prepared) {
			if (!player.isPlaying()) {
				player.start();
				onStarted();
			}
		} else if (player == null && index >= 0 && index < playList.size()) {
			playAt(index);
		}
	}

	public void pause() {
		if (player != null && prepared && player.isPlaying()) {
			player.pause();
			handler.removeCallbacks(progress);
			for (IXmPlayerStatusListener l : listeners) {
				l.onPlayPause();
			}
		}
	}

	public void stop() {
		if (player != null) {
			releasePlayer();
			for (IXmPlayerStatusListener l : listeners) {
				l.onPlayStop();
			}
		}
	}

	public boolean isPlaying() {
		return player != null && prepared && player.isPlaying();
	}

	/** Stops playing and drops the play list. */
	public void release() {
		stop();
		playList = new ArrayList<>();
		index = -1;
	}

	private void playAt(int i) {
		Track last = index >= 0 && index < playList.size() ? playList.get(index) : null;
		releasePlayer();
		index = i;
		final Track track = playList.get(i);
		for (IXmPlayerStatusListener l : listeners) {
			l.onSoundSwitch(last, track);
		}
		final MediaPlayer mp = new MediaPlayer();
		player = mp;
		mp.setVolume(leftVolume, rightVolume);
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer p) {
				if (p != player) {
					return;
				}
				prepared = true;
				for (IXmPlayerStatusListener l : listeners) {
					l.onBufferingStop();
					l.onBufferProgress(100);
					l.onSoundPrepared();
				}
				p.start();
				onStarted();
			}
		});
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer p) {
				if (p != player) {
					return;
				}
				handler.removeCallbacks(progress);
				for (IXmPlayerStatusListener l : listeners) {
					l.onPlayProgress(p.getDuration(), p.getDuration());
					l.onSoundPlayComplete();
				}
				if (playMode != XmPlayListControl.PlayMode.PLAY_MODEL_SINGLE && index + 1 < playList.size()) {
					playAt(index + 1);
				}
			}
		});
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer p, int what, int extra) {
				if (p == player) {
					releasePlayer();
					notifyError(new XmPlayerException(what, extra, track.getPlayUrl()));
				}
				return true;
			}
		});
		for (IXmPlayerStatusListener l : listeners) {
			l.onBufferingStart();
		}
		try {
			mp.setDataSource(track.getPlayUrl());
			mp.prepareAsync();
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "cannot play " + track.getPlayUrl() + ": " + e);
			releasePlayer();
			notifyError(new XmPlayerException(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO, e.getMessage()));
		}
	}

	private void onStarted() {
		for (IXmPlayerStatusListener l : listeners) {
			l.onPlayStart();
		}
		handler.removeCallbacks(progress);
		handler.postDelayed(progress, PROGRESS_MS);
	}

	private void notifyError(XmPlayerException e) {
		for (IXmPlayerStatusListener l : listeners) {
			l.onError(e);
		}
	}

	private void releasePlayer() {
		handler.removeCallbacks(progress);
		if (player != null) {
			MediaPlayer mp = player;
			player = null;
			prepared = false;
			mp.release();
		}
	}
}
