/*
 * Music channel that can start from a list handed over by the previous channel, through
 * NetChannel.loadList, and that searches through the remote loader. Remote default lists and
 * search results both replace songs, reset the index and save the list, but an empty default fetch
 * keeps the old songs.
 */
package com.dorbevan.carrobot.fm.channel;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.fm.MusicContent.MusicInfoListener;
import com.dorbevan.carrobot.fm.bean.BaseMusicInfo;
import com.dorbevan.carrobot.kaola.fm.FmCallback;

import java.util.List;

public class NetMusicChannel extends NetChannel {

    public NetMusicChannel(String name, List<BaseMusicInfo> list) {
        super(name, list);
        AILog.i("NetMusicChannel", "preChannelList" + (list != null));
        // Any non-null list sets the flag, even an empty one that loadList ignores. The flag is
        // set after the super constructor, so after loadList has run.
        if (list != null) {
            usePreChannelList = true;
        }
    }

    @Override
    protected FmCallback.ListCallback createRemoteCallback() {
        return new FmCallback.ListCallback<BaseMusicInfo>() {
            @Override
            public void onResultWithExtra(List<BaseMusicInfo> listNewGet,
                                             String countTime, String query) {
                AILog.i("NetMusicChannel", "listNewGet=null?"
                        + (listNewGet == null) + (usePreChannelList));
                List<BaseMusicInfo> newList = listNewGet;
                if (newList == null || newList.size() == 0) {
                    // An empty fetch keeps the old songs but still resets the index to 0. It
                    // passes on the old list unsaved, and that list may itself be empty.
                    newList = songs;
                    setIndex(0);
                } else {
                    songs = newList;
                    setIndex(0);
                    saveList();
                }
                listener.onGetMusicInfo(newList, false, query);
            }

            @Override
            public void onResult(List<BaseMusicInfo> searchList, String query) {
                AILog.i("NetMusicChannel", "searchList=null?"
                        + (searchList == null));
                // Search results replace songs even when null or empty, and saveList then leaves
                // no rows. Playback restarts at index 0, and hasRemove is true.
                songs = searchList;
                setIndex(0);
                saveList();
                listener.onGetMusicInfo(searchList, true, query);
            }
        };
    }

    @Override
    public void search(BaseMusicInfo constraint, MusicInfoListener listener,
                       String query) {
        this.listener = listener;
        if (remoteLoader != null) {
            // Passes the current songs to the remote loader before asking it to search as
            // "fm_music".
            remoteLoader.onList(songs);
            remoteLoader.onMusicRequest(
                    "fm_music", constraint, remoteCallback,
                    query);
        }
    }

}
