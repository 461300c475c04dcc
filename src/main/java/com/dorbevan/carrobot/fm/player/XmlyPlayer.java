/*
 * Plays Ximalaya tracks through the SDK's shared XmPlayerManager instead of a MediaPlayer. play
 * wraps the item's Track in a one-element list and hands it to the manager. The manager reports
 * back through playerListener, which forwards preparation, progress and completion to the
 * PlayerListener. Volume, pause, resume and stop delegate to the manager, start does nothing, and
 * release detaches the status listener and stops playback.
 */
package com.dorbevan.carrobot.fm.player;

import android.content.Context;
import android.util.Log;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.fm.bean.BaseMusicInfo;
import com.dorbevan.carrobot.fm.bean.XmlyMusicInfo;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayListControl;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;

import java.util.ArrayList;
import java.util.List;

/**
 * Xmly Player based on the XmPlayerManager
 */

public class XmlyPlayer extends BasePlayer {
	private XmPlayerManager manager;
	public XmlyPlayer(Context context, PlayerListener listener) {
		super(context, listener);
		// This is the same shared manager that PlayerManager checks and stops after other players
		// start.
		manager = XmPlayerManager.getInstance(this.context);
		manager.addPlayerStatusListener(playerListener);
		// Single mode fits play, which always queues exactly one track.
		manager.setPlayMode(XmPlayListControl.PlayMode.PLAY_MODEL_SINGLE);
	}

    private float clamp(float number, float lowerLimit, float upperLimit) {
        return (number > upperLimit ? upperLimit
            : (number < lowerLimit ? lowerLimit : number));
    }

	@Override
	public void setVolume(float volume, float balance) {
        float leftVolume = 0.0F;
        float rightVolume = 0.0F;
        float _volume = clamp(volume, 0.0F, 1.0F);
        float _balance = clamp(balance, -1.0F, 1.0F);

        // Uses the same balance rule as SelfPlayer: volume 0.8 with balance 0.5 gives left 0.4 and
        // right 0.8.
        if (_balance > 0.0F) {
            leftVolume = _volume * (1.0F - _balance);
            rightVolume = _volume;
        } else if (_balance < 0.0F) {
            leftVolume = _volume;
            rightVolume = _volume * (_balance + 1.0F);
        } else {
            leftVolume = _volume;
            rightVolume = _volume;
        }
        AILog.i("XmlyPlayer", "volume of media player set to :left-"
                + leftVolume + "~right-" + rightVolume);
        manager.setVolume(leftVolume, rightVolume);
	}

	@Override
	public void play(BaseMusicInfo info) {

        // Items of any other type are ignored, and nothing is queued for them.
        if (info instanceof XmlyMusicInfo) {
        	List<Track> tracks = new ArrayList<Track>();
        	tracks.add(((XmlyMusicInfo) info).getTrack());
            AILog.i("XmlyPlayer", "play music :" + (tracks.get(0).getTrackTitle()));
        	manager.playList(tracks, 0);
        }
	}

	@Override
	public boolean resume() {
		 AILog.d("XmlyPlayer", "resume()");
		 manager.play();
		// Always reports false, whatever the manager did.
		return false;
	}

	@Override
	public boolean pause() {
		AILog.d("XmlyPlayer", "pause()");
		manager.pause();
		return false;
	}

	@Override
	public void stop() {
		  manager.stop();
		  AILog.d("XmlyPlayer", "stop()");
	}

	@Override
	public void start() {
	}

	@Override
	public void release() {
		// Once the listener is removed, later callbacks from the shared manager no longer reach
		// this player's PlayerListener.
		manager.removePlayerStatusListener(playerListener);
		manager.stop();
	}
	
	@Override
	public String toString() {
		return XmlyPlayer.class.getSimpleName();
	};
	
	private IXmPlayerStatusListener playerListener = new IXmPlayerStatusListener(){

		@Override
		public void onBufferingStop() {
			 Log.e("XmlyPlayer","onBufferingStop");
		}

		@Override
		public void onBufferingStart() {
			Log.e("XmlyPlayer","onBufferingStart");
		}

		@Override
		public void onBufferProgress(int position) {
		}

		@Override
		public void onPlayStop() {
			Log.e("XmlyPlayer","onPlayStop");
		}

		@Override
		public void onPlayStart() {
			AILog.e("XmlyPlayer","onPlayStart");
		}

		@Override
		public void onPlayProgress(int currPos, int duration) {
			Log.e("XmlyPlayer","onPlayProgress");
			// Skipping durations of 0 or less avoids dividing by zero. With a valid duration,
			// 45,000 of 180,000 reports 0.25.
			if (duration <= 0) {
				return;
			}
			listener.onProgressStr((float)currPos*1.0f/duration);
		}

		@Override
		public void onPlayPause() {
			AILog.e("XmlyPlayer","onPlayPause");
		}

		@Override
		public boolean onError(XmPlayerException exception) {
			 Log.e("XmlyPlayer","onError");
			return false;
		}

		@Override
		public void onSoundPrepared() {
			AILog.e("XmlyPlayer","onSoundPrepared");
			// The SDK's prepared callback is the only path that raises onReady for this player.
			listener.onReady();
		}

		@Override
		public void onSoundSwitch(PlayableModel laModel,
				PlayableModel arg1) {
		}

		@Override
		public void onSoundPlayComplete() {
			AILog.e("XmlyPlayer","onSoundPlayComplete");
			// Completion always reports position 0, whereas SelfPlayer passes its last sampled
			// position.
			listener.onComplete(0);
		}
	};
}
