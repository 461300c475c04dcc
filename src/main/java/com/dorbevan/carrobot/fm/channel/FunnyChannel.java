/*
 * Funny channel whose list comes from ChannelListLoader.loadFunnyTracks. getDefaultList stores the
 * tag and listener, then appends the loaded tracks to songs and reports them, or reports null on
 * failure. Both replies are dropped when fetchRequested is set or no callback is stored.
 * fetchTracks does nothing, so hotListCallback's refetch branches send no request here.
 */
package com.dorbevan.carrobot.fm.channel;

import android.util.Log;

import com.dorbevan.carrobot.fm.MusicContent;
import com.dorbevan.carrobot.fm.channel.xmly.ChannelListLoader;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.util.List;

public class FunnyChannel extends BaseXmlyChannel {

    public FunnyChannel() {
        super("XmlyFunnyChannel");
    }

    @Override
    public void getDefaultList(final MusicContent.MusicInfoListener listener, String channel) {
        this.channelTag = channel;
        this.callback = listener;
        ChannelListLoader.loadFunnyTracks(new ChannelListLoader.ChannelListener() {
            @Override
            public void onTracksLoaded(List<Track> tracks) {
                // A reply that comes after fetchRequested is set is ignored, so a late load cannot
                // overwrite a later request's result.
                if (!fetchRequested && callback != null) {
                    Log.i("XmlyFunnyChannel", "getlist size" + tracks.size());
                    for (Track track:tracks)
                    {
                        songs.add(toMusicInfo(track));
                    }

                    callback.onGetMusicInfo(songs,false, channelTag);
                }
            }

            @Override
            public void onFailure(String message) {
                if (!fetchRequested && callback != null) {
                    callback.onGetMusicInfo(null, false, channelTag);
                }
            }
        });

    }

    @Override
    void fetchTracks() {

    }
}
