package com.dorbevan.carrobot.fm.player;

import android.content.ContentUris;
import android.content.Context;
import android.provider.MediaStore;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.fm.bean.BaseMusicInfo;
import com.dorbevan.carrobot.fm.bean.LocalMusicInfo;

/**
 * Local Player based on media player
 */

public class LocalPlayer extends SelfPlayer {


    /**
     * build a LocalSelfPlayer,it uses a mediaplayer to play the music
     *
     * @param context  the mAppContext
     * @param listener listen the play state changed or any information
     */
    public LocalPlayer(Context context, PlayerListener listener) {
        super(context, listener);
    }

    /**
     * Per-song flags are reset before loading, so state from the previous song does not carry
     * over. Only LocalMusicInfo is played; any other type is ignored.
     */
    @Override
    public void play(BaseMusicInfo info) {
        musicInfo = info;
        bufferComplete = false;
        retried = false;
        // select local song which is scaned
        if (info instanceof LocalMusicInfo) {
            AILog.i("LocalSelfPlayer", "LocalMusicInfo come");
            url = String.valueOf(ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, localId));
            // The id must parse as a long, or NumberFormatException escapes play().
            localId = Long.parseLong(info.getId());
            // useLocal makes prepareSource read the MediaStore content URI built from localId
            // instead of url.
            useLocal = true;
            playWhenReady();
        }
    }

    /**
     * start to play when the player is ready
     */
    private void playWhenReady() {
        // mediaPlayer is null after release() or if construction failed, and then nothing is
        // played.
        if (mediaPlayer == null) {
            AILog.e("LocalSelfPlayer", "mediaPlayer is null");
            return;
        }
        if (url != null) {
            prepareSource(0);
        }
    }

    @Override
    boolean handleError(int what, int extra) {
        return false;
    }

    @Override
    public String toString() {
        return LocalPlayer.class.getSimpleName();
    }
}
