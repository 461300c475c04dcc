/*
 * Favourites channel that cannot search. When the default list runs out, the remote category
 * result replaces songs, resets the index, is saved and is passed to the listener.
 */
package com.dorbevan.carrobot.fm.channel;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.fm.MusicContent.MusicInfoListener;
import com.dorbevan.carrobot.fm.bean.BaseMusicInfo;
import com.dorbevan.carrobot.kaola.fm.FmCallback;

import java.util.List;

public class NetFavChannel extends NetChannel {

    public NetFavChannel(String name) {
        super(name);
    }

    @Override
    protected FmCallback.ListCallback createRemoteCallback() {
        return new FmCallback.ListCallback<BaseMusicInfo>() {
            @Override
            public void onResultWithExtra(List<BaseMusicInfo> list,
                                             String countTime, String query) {
                AILog.i("NetFavChannel", "listNewGet=null?" + (list == null));
                // The result replaces songs even when it is null or empty; saveList then leaves no
                // stored rows, and the listener gets the same list.
                songs = list;
                setIndex(0);
                saveList();
                listener.onGetMusicInfo(list, false, query);
            }

            @Override
            public void onResult(List<BaseMusicInfo> list, String query) {
                // Never receives search results, because search here only logs.
                AILog.i("NetFavChannel", "Fav can't have search response");
            }
        };
    }

    @Override
    public void search(BaseMusicInfo constraint, MusicInfoListener listener,
                       String query) {
        AILog.i("NetFavChannel", "NetFavChannel can't sraech");
    }
}
