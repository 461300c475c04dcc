/*
 * Contract between the player and its music sources. setChannel picks the source, getDefaultList
 * and search deliver lists through MusicInfoListener, and the remaining methods report playback
 * events on the current song.
 */
package com.dorbevan.carrobot.fm;

import com.dorbevan.carrobot.fm.bean.BaseMusicInfo;

import java.util.List;

public interface MusicContent {
    public interface MusicInfoListener {
        /**
         * In the channels here, hasRemove is true for search results and false for default lists;
         * voice usually echoes the query.
         */
        public void onGetMusicInfo(List<? extends BaseMusicInfo> list,
                                   boolean hasRemove, String voice);
    }

    public void setChannel(String fm);

    public void getDefaultList(MusicInfoListener listener, String query);

    public void search(BaseMusicInfo constraint, MusicInfoListener listener, String query);

    public void onSongFinished(BaseMusicInfo songInfo);

    public void setFav(BaseMusicInfo songInfo);

    public void deleteSong(BaseMusicInfo songInfo);
}
