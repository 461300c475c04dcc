/*
 * Plays songs from the device library in LocalMusicData, but search results held in
 * SearchMusicUtils.resultList take priority over the full list. The playback position is the
 * per-channel index in FmPreferences, and loadList slices the library from that index so songs
 * holds only the tail not yet heard. Search filters the library through an android Filter. When
 * nothing matches, it asks the remote loader for "fm_music", and the remote callback reports back
 * to the listener. Its public init is separate from BaseChannel's private init and runs only from
 * songFinished.
 */
package com.dorbevan.carrobot.fm.channel;

import android.util.Log;
import android.widget.Filter;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.fm.FmPreferences;
import com.dorbevan.carrobot.fm.MusicContent.MusicInfoListener;
import com.dorbevan.carrobot.fm.bean.BaseMusicInfo;
import com.dorbevan.carrobot.fm.bean.LocalMusicInfo;
import com.dorbevan.carrobot.kaola.fm.FmCallback;
import com.dorbevan.carrobot.model.LocalMusicData;
import com.dorbevan.util.SearchMusicUtils;

import java.util.List;

public class LocalChannel extends BaseChannel {
    /**
     * The last query, echoed back to the listener as the voice argument.
     */
    private String query;

    public LocalChannel(String fmType) {
        super(fmType);
    }

    /**
     * Moves past the song that just finished. With search results present, it removes their head
     * and saves them. Otherwise it increments the stored index, for example from 3 to 4. The index
     * has no upper bound here; loadList resets it once it passes the end.
     */
    public void init() {
        if (SearchMusicUtils.resultList != null && SearchMusicUtils.resultList.size() != 0) {
            AILog.i("LocalChannel",
                    "SearchMusicUtils.nameResultLists size :" + SearchMusicUtils.resultList.size());
            SearchMusicUtils.resultList.remove(0);
            SearchMusicUtils.saveList();
        } else {
            AILog.i(
                    "LocalChannel",
                    "MusicsData.getInstance().getMusics().size()"
                            + LocalMusicData.getInstance()
                            .getMusics().size());
            if (LocalMusicData.getInstance()
                    .getMusics().size() != 0)
                setIndex(getIndex() + 1);
        }
    }

    /**
     * prefer resultList,which is searched,then songs
     */
    @Override
    public void getDefaultList(MusicInfoListener listener, String query) {
        this.query = query;
        // Search results win, and the library is reloaded only when there are none.
        if (SearchMusicUtils.resultList == null || SearchMusicUtils.resultList.size() == 0) {
            AILog.w("LocalChannel", "getDefaultList pre channelList size:"
                    + (songs == null ? null : songs.size()));
            // Reloading makes songs start at the current stored index, which songFinished or
            // deleteSong may have moved.
            loadList();
            // With an empty library, loadList leaves songs unchanged, so songs can still be null
            // here.
            listener.onGetMusicInfo(songs, false, this.query);
            AILog.w("LocalChannel", "getDefaultList current channelList size:"
                    + (songs == null ? null : songs.size()));
        } else {
            listener.onGetMusicInfo(SearchMusicUtils.resultList, false, this.query);
            AILog.d("LocalChannel", "getDefaultList nameResultLists size:"
                    + (SearchMusicUtils.resultList == null ? null
                    : SearchMusicUtils.resultList.size()));
        }
    }

    @Override
    public void deleteSong(BaseMusicInfo songInfo) {
        // Only the stored index moves; no song is removed. With local music present 5 becomes 4;
        // an index of 0 becomes -1, which loadList treats as out of range and resets.
        int index = getIndex();
        if (LocalMusicData.getInstance().getMusics().size() != 0) {
            index = index - 1;
        } else {
            index = 0;
        }
        setIndex(index);
    }

    @Override
    protected void saveList() {
        // Nothing is written, because LocalMusicData owns the library.
        Log.e("LocalChannel", "local noneed save");

    }

    @Override
    public List<BaseMusicInfo> getPendingList() {
        // Returns resultList, which only a successful remote search sets. After setChannel, that
        // remote list becomes the starting list of the new "fm_music" channel.
        super.getPendingList();
        Log.e("LocalChannel", "local nothing todo");
        return resultList;
    }

    @Override
    protected FmCallback.ListCallback createRemoteCallback() {
        return new FmCallback.ListCallback<BaseMusicInfo>() {
            @Override
            public void onResultWithExtra(List<BaseMusicInfo> list, String cateId,
                                             String query) {
                Log.e("LocalChannel", "local can't default get remote~");
            }

            @Override
            public void onResult(List<BaseMusicInfo> list, String query) {
                Log.e("LocalChannel", "remote check finish");
                // listener was set by search, the only path that triggers this remote request.
                if (list == null || list.size() == 0) {
                    listener.onGetMusicInfo(null, true, query);
                    Log.i("LocalChannel", " not get remotelist");
                } else {
                    // The remote songs are kept for the channel switch, not played here. The
                    // listener receives a null list with a fixed voice string in place of the
                    // query.
                    resultList = list;
                    listener.onGetMusicInfo(null, true, "123456");
                    Log.i("LocalChannel", "get remotelist:" + list.size());
                }
            }
        };
    }

    @Override
    public boolean setFav(BaseMusicInfo songInfo) {
        AILog.i("LocalChannel", "LocalMusic Can't Fav Now");
        return false;
    }

    /**
     * if local search has result,do nothing; else try remote
     */
    @Override
    public void search(BaseMusicInfo constraint, MusicInfoListener listener, String query) {
        // constraint must not be null; its song name is the filter text, and its artist and album
        // join the search terms.
        Log.i("LocalChannel", "searchList constraint:" + constraint.getmSongName());
        this.query = query;
        this.listener = listener;
        // Filter runs performFiltering on a worker thread and then publishResults on the thread
        // that created the filter.
        new LocalSearchFilter(constraint).filter(constraint.getmSongName());
    }

    @Override
    public void songFinished(BaseMusicInfo songInfo) {
        init();
    }

    @Override
    protected void loadList() {
        // Also runs from the BaseChannel constructor, before any subclass field initializers.
        List<LocalMusicInfo> list = LocalMusicData.getInstance().getMusics();
        SearchMusicUtils.loadList();
        if (list != null && list.size() > 0) {
            // 只加载本地音乐的未听列表
            int previousIndex = FmPreferences.getIndex(channelName);
            try {
                // For a library of 10 with a saved index of 4, songs becomes a view of items 4 to
                // 9. An index of 10 gives an empty view, and 11 or -1 throw; each case falls
                // through to the reset below.
                songs = list.subList(previousIndex, list.size());

            } catch (IndexOutOfBoundsException e) {
                songs = null;
            } catch (Exception e) {
                songs = null;
            }
            if (songs == null || songs.size() == 0) {
                // Resets the position so playback restarts from the whole library.
                setIndex(0);
                songs = list;
            }
        } else {
            // An empty or null library leaves songs as it was.
            Log.e("LocalChannel", "NODE: debug");
        }
        AILog.d("LocalChannel", "loadList()");

    }

    private class LocalSearchFilter extends Filter {
        BaseMusicInfo constraint;

        public LocalSearchFilter(BaseMusicInfo constraint) {
            this.constraint = constraint;
        }

        @Override
        protected FilterResults performFiltering(CharSequence text) {
            // Matches the filter text, artist and album against the whole library, not just the
            // unplayed tail.
            List list = SearchMusicUtils.searchMusic(
                    LocalMusicData.getInstance().getMusics(),
                    new String[]{(String) text, constraint.getmArtist(),
                            constraint.getmAlbum()
                    });
            FilterResults fr = new FilterResults();
            fr.count = list.size();
            fr.values = list;
            return fr;
        }

        @Override
        protected void publishResults(CharSequence text, FilterResults fr) {
            // fr only decides whether anything matched; the listener receives
            // SearchMusicUtils.resultList rather than fr.values.
            if (fr != null && fr.values != null && fr.count > 0) {
                listener.onGetMusicInfo(SearchMusicUtils.resultList, true,
                        query);
                AILog.d("LocalChannel", "publishResult nameResultLists size:"
                        + (SearchMusicUtils.resultList == null ? null : SearchMusicUtils.resultList
                        .size()));
                return;
            } else {
                Log.e("LocalChannel", "net check start");
                // Without a local match, it asks for type "fm_music" using the same constraint.
                // The answer arrives in the remote callback's onResult.
                remoteLoader.onMusicRequest("fm_music",
                        constraint, remoteCallback, query);
            }
        }
    }

    @Override
    public int getIndex() {
        // The index lives in preferences under the channel name, so it survives restarts.
        return FmPreferences.getIndex(channelName);
    }

    public void setIndex(int index) {
        FmPreferences.setIndex(channelName, index);
    }

}
