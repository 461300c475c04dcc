/*
 * Plays remote tracks through the MediaPlayer pipeline in SelfPlayer. play stores the track's URL,
 * id and metadata duration, then prepareAndPlay routes cached songs through the HttpGetProxy and
 * hands the URL to prepareSource. IO errors are retried once from the remote URL on the "fm_music"
 * channel when the network is up, and are reported to FmStateMachine when it is down. Registering
 * with EventBus in the constructor lets an EmptyEvent restart preparation, and release unregisters
 * before freeing the MediaPlayer.
 */
package com.dorbevan.carrobot.fm.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.phone.NetworkStateUtil;
import com.dorbevan.carrobot.event.EmptyEvent;
import com.dorbevan.carrobot.fm.FmPreferences;
import com.dorbevan.carrobot.fm.bean.BaseMusicInfo;
import com.dorbevan.carrobot.fm.bean.RemoteMusicInfo;
import com.dorbevan.carrobot.kaola.fm.MusicFileFactory;
import com.dorbevan.carrobot.kaola.fm.SndRecvQueue;
import com.dorbevan.carrobot.ui.fm.FmStateMachine;

import de.greenrobot.event.EventBus;

public class NetPlayer extends SelfPlayer {


    public NetPlayer(Context context, PlayerListener listener) {
        super(context, listener);
        EventBus.getDefault().register(this);
    }

    @Override
    public void play(BaseMusicInfo info) {
        musicInfo = info;
        bufferComplete = false;
        retried = false;

        if (info instanceof RemoteMusicInfo) {
            AILog.i("NetSelfPlayer", "RemoteMusicInfo come");
            // Duration from the metadata is kept as a fallback for when MediaPlayer reports 0 in
            // start().
            secondaryDuration = (int) ((RemoteMusicInfo) info).getmDuration();
            // remoteUrl keeps the original address because prepareAndPlay may rewrite url to a
            // proxy URL; the retry and EmptyEvent paths restore url from it.
            remoteUrl = ((RemoteMusicInfo) info).getmAudioUrl();
            url = remoteUrl;
            songId = info.getId();
            useLocal = false;
            if (((RemoteMusicInfo) info).isTrySave()) {
                prepareAndPlay();
            }
            else {
                prepareAndPlay();
            }
        }
    }


    @Override
    boolean handleError(int what, int extra) {
        if (extra == MediaPlayer.MEDIA_ERROR_IO) {
            if (NetworkStateUtil.isNetWorkOK()) {
                if ("fm_music".equals(FmPreferences.getChannel())) {
                    // retried is reset by every play, so each track gets at most one IO retry.
                    if (!retried) {
                        url = remoteUrl;
                        retried = true;
                        prepareAndPlay();
                    }
                }
            } else {
                FmStateMachine.getInstance().sendEvent(FmStateMachine.FMEvent
                        .FM_ERROR, SndRecvQueue.ErrCode.ERR_NETWORK_EXCEPTION);
            }
            // Returning true tells MediaPlayer the IO error is handled, so onCompletion is not
            // called; any other error returns false and MediaPlayer then calls onCompletion, which
            // moves the listener on.
            return true;
        }
        return false;
    }

    @Override
    public void release() {
        EventBus.getDefault().unregister(this);
        super.release();
    }


    private void prepareAndPlay() {
        // check player not null

        if (mediaPlayer == null) {
            AILog.e("NetSelfPlayer", "mediaPlayer is null");

            return;
        }
        //make sure url is not empty
        if (TextUtils.isEmpty(url)) {
            AILog.i("NetSelfPlayer", "Url is empty");
            // An empty URL ends the track at once with position 0, so the listener's completion
            // handling still runs.
            listener.onComplete(0);
            return;
        } else {
            // song is saved already, use HttpGetProxy to read it
            if (MusicFileFactory.isCached(songId)) {

                AILog.d("NetSelfPlayer", "play in loacal save");
                proxy.disableCache();
                url = proxy.toProxyUrl(url);
            } else {
                AILog.d("NetSelfPlayer", "play without proxy");
            }
            // Checked again because the proxy rewrite above replaces url with whatever toProxyUrl
            // returns.
            if (TextUtils.isEmpty(url)) {
                AILog.i("NetSelfPlayer", "Url is empty");
                listener.onComplete(0);
                return;
            }
        }

        if (url != null) {
            prepareSource(0);
        }
    }

    /**
     * EventBus calls this on the main thread for each posted EmptyEvent. It restarts preparation
     * from the original remote URL, dropping any earlier proxy rewrite.
     */
    public void onEventMainThread(EmptyEvent event) {
        AILog.i("NetSelfPlayer", "onEventMainThread");
        url = remoteUrl;
        prepareAndPlay();
    }

    @Override
    public String toString() {
        return NetPlayer.class.getSimpleName();
    }
}
