package com.dorbevan.carrobot.fm.channel;

import android.content.Context;

import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.fm.MusicContent.MusicInfoListener;
import com.dorbevan.carrobot.fm.bean.BaseMusicInfo;
import com.dorbevan.carrobot.kaola.fm.FmCallback;
import com.dorbevan.carrobot.kaola.fm.RemoteMusicProvider;

import java.util.List;

public abstract class BaseChannel {
    public List<BaseMusicInfo> resultList;
    protected String channelName;
    protected MusicInfoListener listener;
    protected Context context;
    protected List songs;
    public List<BaseMusicInfo> preChannelList;
    protected FmCallback remoteLoader;
    protected FmCallback.ListCallback remoteCallback;
    protected boolean fetchRequested = false;

    public BaseChannel(String name) {
        channelName = name;
        init();
    }

    public BaseChannel(String name, List<BaseMusicInfo> list) {
        // Set before init() because loadList reads it.
        preChannelList = list;
        channelName = name;
        init();
    }

    /**
     * Private, so the public init() in subclasses does not override it. It runs inside the
     * constructor: context must be set before loadList, which may use the database, and subclass
     * field initializers have not run yet.
     */
    private void init() {
        context = LauncherApplication.getInstance();
        loadList();
        remoteLoader = new RemoteMusicProvider();
        remoteCallback = createRemoteCallback();
    }

    /**
     * Any failure, such as a stored index past the end, yields null.
     */
    protected BaseMusicInfo currentSong() {
        try {
            if (songs != null) {
                return (BaseMusicInfo) songs.get(getIndex());
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Records that the pending list was asked for; subclasses return their own list.
     */
    public List<BaseMusicInfo> getPendingList() {
        fetchRequested = true;
        return null;
    }

    protected abstract void loadList();

    protected abstract void saveList();

    protected abstract FmCallback.ListCallback createRemoteCallback();

    /**
     * use this method while user perform searching
     */
    public abstract void search(BaseMusicInfo constraint, MusicInfoListener listener, String query);

    public abstract void songFinished(BaseMusicInfo songInfo);

    /**
     * use this method if there is no need to search
     */
    public abstract void getDefaultList(MusicInfoListener listener, String query);

    public abstract void deleteSong(BaseMusicInfo songInfo);

    public abstract boolean setFav(BaseMusicInfo songInfo);

    /**
     * 获取列表的当前播放位置
     */
    public abstract int getIndex();

}
