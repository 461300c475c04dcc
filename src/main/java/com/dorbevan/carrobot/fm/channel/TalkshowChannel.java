/*
 * Talkshow channel whose list comes from ChannelListLoader.loadTalkshowAlbums. getDefaultList
 * stores tag and listener, appends the delivered tracks to songs and reports them, or reports null
 * on failure. Unlike the funny and news channels, it checks neither fetchRequested nor a null
 * callback before reporting. fetchTracks is empty, so no request follows hotListCallback's refetch
 * branches.
 */
package com.dorbevan.carrobot.fm.channel;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.fm.MusicContent;
import com.dorbevan.carrobot.fm.channel.xmly.ChannelListLoader;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TalkshowChannel extends BaseXmlyChannel {

    private int offset = 0;
    public Map<String, TrackList> trackListCache = new HashMap<>();


    public TalkshowChannel() {
        super("XmlyTalkshowChannel");
    }

    @Override
    public void getDefaultList(final MusicContent.MusicInfoListener listener, String channel) {
        this.channelTag = channel;
        this.callback = listener;
        ChannelListLoader.loadTalkshowAlbums(new ChannelListLoader.ChannelListener() {
            @Override
            public void onTracksLoaded(List<Track> tracks) {
                AILog.i("XmlyTalkshowChannel", "getlist size:" + tracks.size()+",index = " +getIndex());
                for (Track track:tracks)
                {
                    songs.add(toMusicInfo(track));
                }

                callback.onGetMusicInfo(songs,false, channelTag);
            }

            @Override
            public void onFailure(String message) {
                callback.onGetMusicInfo(null, false, channelTag);
            }
        });

    }

    @Override
    void fetchTracks() {

    }
}
