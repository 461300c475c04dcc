/*
 * Implements MusicContent by forwarding each call to one current BaseChannel. setChannel has to
 * run first. It builds that channel through ChannelFactory, hands over the previous channel's
 * pending list and stores the chosen type through FmPreferences.
 */
package com.dorbevan.carrobot.fm;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.fm.bean.BaseMusicInfo;
import com.dorbevan.carrobot.fm.channel.BaseChannel;
import com.dorbevan.carrobot.kaola.fm.FmCallback;
import com.dorbevan.carrobot.kaola.fm.RemoteMusicProvider;

public class FmMusicContentImpl implements MusicContent {
    BaseChannel channel;
    protected FmCallback remote = new RemoteMusicProvider();

    @Override
    public void getDefaultList(MusicInfoListener listener, String type) {
        if (channel != null) {
            channel.getDefaultList(listener, type);
        } else {
            AILog.w("FMMusicContent", "not get channel!");
        }
    }

    @Override
    public void search(BaseMusicInfo constraint, MusicInfoListener listener, String query) {
        if (channel != null) {
            channel.search(constraint, listener, query);
        } else {
            AILog.w("FMMusicContent", "not get channel!");
        }
    }

    @Override
    public void setChannel(String fm) {
        AILog.w("FMMusicContent", "setChannel" + fm);
        // The old channel's getPendingList runs before it is replaced. NetChannel's version also
        // passes its songs to its remote loader. The list it returns only matters when the new
        // type is "fm_music".
        channel = ChannelFactory.create(fm, channel != null ? channel.getPendingList() : null);
        FmPreferences.setChannel(fm);
    }

    /**
     * The next three methods need a non-null channel from setChannel; unlike getDefaultList and
     * search, they do not check for null.
     */
    @Override
    public void onSongFinished(BaseMusicInfo songInfo) {
        channel.songFinished(songInfo);
    }

    @Override
    public void setFav(BaseMusicInfo songInfo) {
        channel.setFav(songInfo);
    }

    @Override
    public void deleteSong(BaseMusicInfo songInfo) {
        channel.deleteSong(songInfo);
    }

}
