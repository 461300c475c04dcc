/*
 * Base for network channels. The song list is stored in the MusicInfoHelper database under the
 * channel name, and the playback position is the FmPreferences index. loadList takes a handed-over
 * list when there is one, with the index reset and the list saved; otherwise it rebuilds songs
 * from stored rows. getDefaultList plays from the stored index and, when nothing is left, asks the
 * remote loader for the channel's category, which subclass callbacks deliver. songFinished,
 * deleteSong and setFav change the current entry and keep the database and index in step.
 */
package com.dorbevan.carrobot.fm.channel;

import android.util.Log;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.fm.FmPreferences;
import com.dorbevan.carrobot.fm.MusicContent.MusicInfoListener;
import com.dorbevan.carrobot.fm.bean.BaseMusicInfo;
import com.dorbevan.carrobot.fm.bean.RemoteMusicInfo;
import com.dorbevan.commons.db.entity.MusicInfo;
import com.dorbevan.commons.db.helper.MusicInfoHelper;
import com.dorbevan.util.NetUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class NetChannel extends BaseChannel {
    /**
     * Set by NetMusicChannel when it receives a list. The next non-empty getDefaultList passes it
     * as hasRemove and then clears it.
     */
    protected boolean usePreChannelList = false;

    public NetChannel(String name) {
        super(name);
    }

    public NetChannel(String name, List<BaseMusicInfo> list) {
        super(name, list);
    }

    @Override
    protected void loadList() {
        AILog.i("NetChannel", "loadList" + channelName);
        // BaseChannel sets preChannelList before init, so it is available here during
        // construction.
        if (preChannelList != null && preChannelList.size() != 0) {
            AILog.i("NetChannel", "preChannelList size :" + preChannelList.size());
            songs = preChannelList;
            setIndex(0);
            // Replaces this channel's stored rows with the handed-over list.
            saveList();
        } else {
            List<MusicInfo> list = MusicInfoHelper.getInstance(context)
                    .queryMusicInfos(channelName);
            if (list != null) {
                AILog.i("NetChannel", "getListLengthFromDB:" + list.size());
            }
            // After this branch songs is never null, but it may be empty, which makes
            // getDefaultList fetch from the remote loader.
            songs = new ArrayList();
            if (list != null && list.size() != 0) {
                for (MusicInfo entry : list) {
                    RemoteMusicInfo rm = toRemoteMusicInfo(entry);
                    songs.add(rm);
                    AILog.i("NetChannel", rm.toString());
                }
            }

        }
    }

    /**
     * The fields map crosswise: the id goes to title, the song name to owner, the artist to
     * category and the image URL to album. toRemoteMusicInfo reverses exactly this mapping, so the
     * two methods must change together. The cast truncates the duration to an int.
     */
    protected MusicInfo toEntry(RemoteMusicInfo rm) {
        if (rm != null) {
            MusicInfo entry = new MusicInfo();
            entry.setTitle(rm.getId());
            entry.setOwner(rm.getmSongName());
            entry.setCategory(rm.getmArtist());
            entry.setDuration((int) rm.getmDuration());
            entry.setAlbum(rm.getmImageUrl());
            entry.setUrl(rm.getmAudioUrl());
            entry.setSelected(rm.ismIsFav());// 收藏
            entry.setGroupKey(channelName);
            return entry;
        }
        return null;
    }

    protected RemoteMusicInfo toRemoteMusicInfo(MusicInfo entry) {
        if (entry != null) {
            RemoteMusicInfo rm = new RemoteMusicInfo();
            rm.setId(entry.getTitle());
            rm.setmSongName(entry.getOwner());
            rm.setmArtist(entry.getCategory());
            rm.setmDuration(entry.getDuration());
            rm.setmAudioUrl(entry.getUrl());
            rm.setmImageUrl(entry.getAlbum());
            rm.setmIsFav(entry.getSelected());
            return rm;
        }
        return null;
    }

    @Override
    protected void saveList() {
        // Deletes this channel's rows, then inserts the current list, so an empty or null songs
        // leaves no rows.
        MusicInfoHelper.getInstance(context).deleteMusicInfos(channelName);
        if (songs == null || songs.size() == 0)
            return;
        List<MusicInfo> list = new ArrayList();
        // Order values start at 1: the song at position 0 is stored with order 1.
        int id = 1;
        // Every element must be a non-null RemoteMusicInfo, because the cast and entry.setOrder
        // depend on it.
        for (RemoteMusicInfo music : (List<RemoteMusicInfo>) songs) {
            MusicInfo entry = toEntry(music);
            entry.setOrder(id);
            list.add(entry);
            ++id;
        }
        MusicInfoHelper.getInstance(context).insertMusicInfos(list);
    }

    @Override
    public void getDefaultList(MusicInfoListener listener, String query) {
        this.listener = listener;
        if (songs != null)
            Log.i("NetChannel", "getDeaultList,oldList size" + songs.size()
                    + ", getWriteIndex(mNowFmType) = " + getIndex());
        List list;
        try {
            // Takes the unplayed tail: 8 songs with index 3 give 5 songs. Index 8 gives an empty
            // tail, and index 9 or -1 throw and are caught; each of these leads to a remote fetch.
            if (songs != null) {
                // TODO 没有根据isPlayed和isHated排除播放过的或者不喜欢的数据

                list = songs.subList(getIndex(), songs.size());
                Log.i("NetChannel", "getDeaultList,oldList size:" + songs.size() + ",index is:"
                        + getIndex() + ".");

            } else {
                list = null;
            }
        }
        catch (Exception e) {
            list = null;
        }
        if (list == null || list.size() == 0) {
            // Before the fetch, the remote loader receives the current songs; the new list then
            // arrives through remoteCallback.
            if (this.remoteLoader != null) {
                if (songs != null) {
                    this.remoteLoader.onList(songs);
                }
                remoteLoader.onCategory(channelName,
                        remoteCallback, query);
            }
        } else {
            // Without a network connection, the listener receives a null list even though stored
            // songs exist.
            if (NetUtil.isNetworkAvailable()) {
                this.listener.onGetMusicInfo((List<? extends BaseMusicInfo>) list, usePreChannelList, query);
            } else {
                this.listener.onGetMusicInfo(null, usePreChannelList, query);
            }
            usePreChannelList = false;
        }
    }

    @Override
    public void deleteSong(BaseMusicInfo mi) {
        // The argument is not used; the song removed is the one at the stored index.
        int index = getIndex();
        if (songs != null && songs.size() > index) {
            RemoteMusicInfo rm = (RemoteMusicInfo) songs.get(index);
            if (rm != null) {
                AILog.i("NetChannel", "del item = " + rm.getmSongName());
                // Marks the song hated and not a favourite in the database before taking it out of
                // the list.
                rm.setmIsHate(true);
                rm.setmIsFav(false);
                MusicInfoHelper.getInstance(context).updateOrder(toEntry(rm));
            }
            remoteLoader.onRemoteMusicChanged(rm);
            songs.remove(index);
            saveList();
            // Steps the index back so that the next init lands on the song that moved into the
            // deleted slot. With 5 songs at index 2, removal leaves 4 songs and index 1, and
            // songFinished then moves it to 2. An emptied list resets the index to 0.
            index = songs.size() != 0 ? index - 1 : 0;
            setIndex(index);
        }
    }

    @Override
    public boolean setFav(BaseMusicInfo songInfo) {
        // Targets the song at the stored index; the argument is not used.
        RemoteMusicInfo rms = (RemoteMusicInfo) currentSong();
        AILog.i("NetChannel", "setMusicFav()" + (rms != null));
        if (rms != null) {
            rms.setmIsFav(true);
            MusicInfoHelper.getInstance(context).updateOrder(toEntry(rms));
            remoteLoader.onRemoteMusic(rms);
            return true;
        }
        return false;
    }

    /**
     * Called from songFinished, not from construction. It increments the index only when songs is
     * non-empty and has no upper bound; getDefaultList treats an index at the end as an empty
     * tail.
     */
    public void init() {
        if (songs != null && songs.size() != 0) {
            int index = getIndex();
            setIndex(index + 1);
        }
        AILog.i("NetChannel", "现在是播放列表中的第" + getIndex() + "首歌,channel:" + channelName);
    }

    /**
     * 每一首歌播放完毕 直接＋1 来表示现在是要播放的
     */
    @Override
    public void songFinished(BaseMusicInfo mi) {
        // The argument must be a RemoteMusicInfo.
        RemoteMusicInfo rm = (RemoteMusicInfo) mi;
        int time = rm.getmTotalTime();
        // Credits the finished song before init moves the index off it.
        addPlayTime(time);
        init();
    }

    public void addPlayTime(int time) {
        RemoteMusicInfo mi = (RemoteMusicInfo) currentSong();
        if (mi != null) {
            // The added time is divided by 1000 with integer division, so 185400 adds 185. The
            // play count goes up by one.
            mi.setmTotalTime(mi.getmTotalTime() + time / 1000);
            mi.setmPlayTime(mi.getmPlayTime() + 1);
            AILog.i("NetChannel", "now is:" + mi.toString());
            for (Object l : songs) {
                AILog.i("NetChannel", l.toString());
            }
            AILog.i("NetChannel", "setmPlayTime " + mi.getmPlayTime() + ", setmTotalTime"
                    + mi.getmTotalTime());

        }
    }

    @Override
    public List<BaseMusicInfo> getPendingList() {
        // The remote loader receives the current songs before the base method records the request.
        remoteLoader.onList(songs);
        super.getPendingList();
        return resultList;
    }

    @Override
    public int getIndex() {
        return FmPreferences.getIndex(channelName);
    }

    public void setIndex(int index) {
        FmPreferences.setIndex(channelName, index);
    }

}
