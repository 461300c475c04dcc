/*
 * Wraps one Android MediaPlayer for the local and network players. A subclass sets url, useLocal
 * and localId, then calls prepareSource, which resets the player, sets the source and prepares
 * asynchronously. PreparedListener then reports onReady, and the owner must call start to begin
 * playback. A timer task runs every second and, while the player is playing and not paused,
 * reports position over duration. release cancels the timer and frees the MediaPlayer under the
 * same lock that the task takes.
 */
package com.dorbevan.carrobot.fm.player;

import android.content.ContentUris;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.fm.bean.BaseMusicInfo;
import com.dorbevan.carrobot.kaola.fm.HttpGetProxy;

import java.util.TimerTask;

/**
 * 自定义播放器类,主要集成MediaPlayer，实现基本的播放功能
 */


public abstract class SelfPlayer extends BasePlayer implements
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    protected String url;
    protected BaseMusicInfo musicInfo;
    protected long localId;
    protected boolean playing;
    protected boolean paused;
    /**
     * Set by stop and by natural completion, and cleared once prepareAsync is accepted or start
     * runs; stop and onPrepared both test it.
     */
    protected boolean completed;
    /**
     * Playback position in milliseconds, sampled each second by ProgressTask and passed to
     * onComplete.
     */
    protected int currentPosition;
    protected String songId;
    protected boolean useLocal;
    protected boolean bufferComplete;
    protected boolean retried;
    protected String remoteUrl;
    public MediaPlayer mediaPlayer;

    protected int seekPosition;
    protected HttpGetProxy proxy;
    //用于避免音乐总时长为空
    protected int duration;
    protected int secondaryDuration;
    private ProgressTask progressTask = new ProgressTask();
    /**
     * Bound to the main looper, so prepare failures reach handleError and onCompletion on the main
     * thread.
     */
    protected Handler handler;

    public SelfPlayer(Context context, PlayerListener listener) {
        super(context, listener);
        Looper looper = this.context.getMainLooper();
        handler = new Handler(looper);
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            // Ticks every 1000 ms, starting now, until release cancels the timer; each SelfPlayer
            // schedules its own task on its own Timer.
            timer.schedule(progressTask, 0, 1000);
            playing = mediaPlayer.isPlaying();
            proxy = HttpGetProxy.getInstance();

        } catch (Exception e) {
            AILog.e("mediaPlayer", "error", e);
        }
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

        // Balance attenuates one side only. Volume 0.8 with balance 0.5 gives left 0.4 and right
        // 0.8; with balance -0.25 it gives left 0.8 and right 0.6.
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
        AILog.i("SelfPlayer", "volume of media player set to :left-"
                + leftVolume + "~right-" + rightVolume);
        mediaPlayer.setVolume(leftVolume, rightVolume);
    }

    @Override
    public boolean resume() {
        AILog.d("SelfPlayer", "start()");
        mediaPlayer.start();
        // Assigns and returns false, so resume always reports false.
        return paused = false;
    }

    @Override
    public boolean pause() {
        // Pauses only while the player is playing; otherwise paused is returned unchanged.
        if (mediaPlayer.isPlaying()) {
            AILog.d("SelfPlayer", "pause()");
            mediaPlayer.pause();
            return paused = true;
        }
        return paused;
    }

    @Override
    public void stop() {
        if (mediaPlayer != null) {
            AILog.d("SelfPlayer", "stop()");
            playing = false;
            // The completed flag keeps stop from calling MediaPlayer.stop twice or after natural
            // completion. It also makes a pending onPrepared skip onReady.
            if (!completed) {
                completed = true;
                mediaPlayer.stop();
            }
        }
    }

    @Override
    public void release() {

        // Cancelling does not interrupt a tick already running, but the lock makes that tick
        // finish before the player is freed, and any later tick sees null.
        timer.cancel();
        synchronized (this) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        AILog.d("SelfPlayer", "onCompletion");
        completed = true;
        // The position passed here is the last timer sample, so it can be up to a second old.
        listener.onComplete(currentPosition);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Set once buffering reaches 100%; play resets it for each track.
        if (percent == 100 && !bufferComplete)
            bufferComplete = true;
    }


    protected void prepareSource(final int position) {
        try {
            // stop followed by reset returns the MediaPlayer to the idle state, the only state in
            // which setDataSource is allowed, whatever it was doing before.
            mediaPlayer.stop();
            mediaPlayer.reset();
            AILog.d("SelfPlayer", "playsource start");

            mediaPlayer.setOnPreparedListener(new PreparedListener(position));
            // Local playback uses the MediaStore content URI built from localId and ignores url;
            // otherwise the url string is the source.
            if (useLocal) {
                AILog.i("SelfPlayer", "URI si:" + ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, localId));
                mediaPlayer.setDataSource(
                        context,
                        ContentUris.withAppendedId(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, localId));
            } else {
                AILog.i("SelfPlayer", "URL si:" + url);
                mediaPlayer.setDataSource(url);
            }

            mediaPlayer.prepareAsync();
            // completed is cleared only after prepareAsync is accepted. If any step throws, the
            // failure is passed to handleError from the handler, as MediaPlayer posts its errors,
            // and onCompletion follows when it is not handled.
            completed = false;
        } catch (Exception e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!handleError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)) {
                        onCompletion(mediaPlayer);
                    }
                }
            });
        }

    }

    private final class PreparedListener implements
            android.media.MediaPlayer.OnPreparedListener {
        private int position;

        public PreparedListener(int position) {
            this.position = position;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            // If stop() ran during preparation, onReady is suppressed. Playback is not started
            // here; it begins only when start() is called.
            if (!completed) {
                AILog.d("SelfPlayer", "onPrepared(), start to play");
                listener.onReady();
            }
        }
    }

    @Override
    public void start() {
        mediaPlayer.start();
        playing = true;
        completed = false;
        paused = false;
        // The seek happens after start, so playback begins and then jumps to seekPosition when
        // that value is positive.
        if (seekPosition > 0)
            mediaPlayer.seekTo(seekPosition);
        // Only a duration of exactly 0 takes the fallback; while duration stays at or below 0,
        // ProgressTask re-reads getDuration on each tick instead of reporting progress.
        duration = mediaPlayer.getDuration();
        if(duration==0){
            duration = secondaryDuration;
            AILog.e("SelfPlayer", "use secondary time = "+secondaryDuration);
        }
        AILog.i("SelfPlayer", "mediaPlayer.getDuration():" + duration);


    }


    private class ProgressTask extends TimerTask {
        public ProgressTask() {
        }

        public void run() {
            synchronized (SelfPlayer.this) {
            if (mediaPlayer != null && playing && !paused) {
                currentPosition = mediaPlayer.getCurrentPosition();
                // Stores whole seconds, so 65,400 ms is stored as 65.
                musicInfo.setmTotalTime(currentPosition / 1000);
                if (duration > 0) {

                    // For example, 30,000 ms into a 200,000 ms track reports 0.15.
                    float progress = (float) currentPosition
                            / (float) (duration);
                    listener.onProgressStr(progress);
                } else {
                    duration = mediaPlayer.getDuration();
                    AILog.i("SelfPlayer", "mPlayDuration : "
                            + duration);
                }

            }
            }
        }

    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        AILog.e("SelfPlayer", "onError(MediaPlayer mp, int what, int extra) is what="+what+" ;extra="+extra);
        return handleError(what,extra);
    }

    /**
     * Called from onError and from failed prepareSource calls. Return true when the error is dealt
     * with, and false to let onCompletion end the track.
     */
    abstract boolean handleError(int what,int extra);
}
