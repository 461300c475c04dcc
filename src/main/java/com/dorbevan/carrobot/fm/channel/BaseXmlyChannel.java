/*
 * Base for channels fed from the Ximalaya open SDK. It keeps a song list and a play index, and
 * stores two values per channel in FmPreferences: the id of the next track (the point id) and a
 * page number. loadList rebuilds the list from the saved point id. songFinished runs init, which
 * moves the index forward, saves the next track's id, or starts a new page after the last song.
 * hotListCallback takes a page of hot tracks requested through a subclass's fetchTracks, resumes
 * after the saved track or restarts at page 1, and reports to callback with channelTag.
 */
package com.dorbevan.carrobot.fm.channel;

import android.util.Log;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.fm.FmPreferences;
import com.dorbevan.carrobot.fm.MusicContent;
import com.dorbevan.carrobot.fm.bean.BaseMusicInfo;
import com.dorbevan.carrobot.fm.bean.XmlyMusicInfo;
import com.dorbevan.carrobot.kaola.fm.FmCallback;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.track.BatchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackHotList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseXmlyChannel extends BaseChannel {
    /**
     * 1-based page number of the hot track list, read from and written back to FmPreferences under
     * channelName.
     */
    protected int page = 1;
    /**
     * Listener set by subclasses in getDefaultList; hotListCallback calls it without a null check,
     * so it must be set before any hot list result arrives.
     */
    protected MusicContent.MusicInfoListener callback;
    /**
     * Position of the current song in songs; set back to 0 whenever songs is replaced or cleared.
     */
    private int index = 0;

    /**
     * Passed back with every onGetMusicInfo call so the listener can tell which channel answered.
     */
    protected String channelTag;

    public BaseXmlyChannel(String name) {
        super(name);
    }

    @Override
    protected void loadList() {
        // songs starts empty and is filled only when the batch request below returns, so callers
        // see an empty list until then.
        songs = new ArrayList<>();
        String pointId = FmPreferences.getPointId(channelName);
        page = FmPreferences.getPage(channelName);
        // "emptyInfo" means no point id was saved; then no request is made and songs stays empty.
        if (!"emptyInfo".equals(pointId)) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("ids", pointId);
            CommonRequest.getBatchTracks(map, new IDataCallBack<BatchTrackList>() {
                @Override
                public void onSuccess(final BatchTrackList batchTrackList) {
                    for (Track track : batchTrackList.getTracks()) {
                        Log.i("XmlyChannel", "search track name:"
                                + track.getTrackTitle() + "sound id is:" + track.getDataId());
                        songs.add(toMusicInfo(track));
                    }

                }

                @Override
                public void onError(int code, String message) {
                    // A failed batch request is only logged; songs stays empty and no listener is
                    // told.
                    Log.e("XmlyChannel", "onError " + code + ", " + message);
                }
            });
        }

    }

    @Override
    protected void saveList() {

    }

    @Override
    protected FmCallback.ListCallback createRemoteCallback() {
        return null;
    }

    /**
     * Moves on after a finished song. Example with five songs: index 2 becomes 3; if songs[2] is
     * not an XmlyMusicInfo it returns at once, otherwise songs[3]'s id is saved as the point id.
     * When index reaches 5 the list is used up, so the page number is raised and stored, songs is
     * cleared and index goes back to 0. A null or empty list changes nothing but the log.
     */
    public void init() {
        if (songs != null && songs.size() != 0)
        {
            setIndex(getIndex()+1);
            if (songs.size() > getIndex() && !(songs.get(getIndex()-1) instanceof XmlyMusicInfo)) {
                AILog.i("XmlyChannel", "search in xmly");
                return;
            }else if (songs.size() > getIndex()) {
                XmlyMusicInfo info = (XmlyMusicInfo) songs.get(getIndex());
                // Saving the next song's id lets loadList and isSameTrackList resume from it.
                FmPreferences.setPointId(channelName, info.getId());
            } else {
                // Passing the last song means the next hot list request should ask for the
                // following page.
                page++;
                FmPreferences.setPage(channelName, page);
                songs.clear();
                setIndex(0);
            }
        }
        AILog.i("XmlyChannel", "现在是播放列表中的第" + getIndex() + "首歌,channel:"+channelName);
    }

    abstract void fetchTracks();

    /**
     * Callback for the subclasses' hot track requests. Each non-empty result either reports songs
     * to callback or starts another fetchTracks, whose result comes back here; index ends at 0 in
     * every such case.
     */
    protected IDataCallBack hotListCallback = new IDataCallBack<TrackHotList>() {
        @Override
        public void onSuccess(final TrackHotList result) {
            Log.e("XmlyChannel", "onSuccess " + (result != null));
            // A null, missing or empty track list is reported as null so the listener is not left
            // waiting.
            if (result == null || result.getTracks() == null || result.getTracks().size() == 0) {
                callback.onGetMusicInfo(null, false, channelTag);
                return;
            }
            Log.e("XmlyChannel", "get list " + result.getTracks().size());

            List<Track> resultList = result.getTracks();

            // On the first result the whole page becomes songs and is reported at once; the checks
            // below still run on the same result.
            if (songs == null || songs.size() == 0) {
                songs = new ArrayList<>();
                for (Track track : resultList) {
                    songs.add(toMusicInfo(track));
                }
                callback.onGetMusicInfo(songs,false, channelTag);

            }

            // Example: index 2, ten tracks, saved point id equal to track 2's id: tracks 3 to 9
            // replace songs and seven songs are reported. If no track follows the index on this
            // page, the page number is raised, stored and fetched.
            if (isSameTrackList(resultList)) {
                Log.e("XmlyChannel", "get isSameListGet ");
                if (resultList.size()>getIndex()+1) {
                    List<Track> subList = resultList.subList(getIndex() + 1, resultList.size());
                    songs.clear();
                    setIndex(0);
                    for (Track track : subList) {
                        songs.add(toMusicInfo(track));
                    }
                    callback.onGetMusicInfo(songs,false, channelTag);
                }else {
                    page++;
                    FmPreferences.setPage(channelName, page);
                    fetchTracks();
                }

            }else if (page == 1) {
                for (Track track : resultList) {
                    songs.add(toMusicInfo(track));
                }
                callback.onGetMusicInfo(songs,false, channelTag);
            } else {
                page=1;  //重新获取第一页
                FmPreferences.setPage(channelName, page);
                fetchTracks();
            }
            // Runs after every branch above, including those that started a new fetchTracks.
            setIndex(0);
        }

        @Override
        public void onError(int code, String message) {
            AILog.e("XmlyChannel", "onError " + code + ", " + message);
            // Errors are reported as a null list, just like an empty result.
            callback.onGetMusicInfo(null, false, channelTag);
        }
    };

    /**
     * True only when the track at the current index has the saved point id. It is false for a null
     * list or one no longer than the index; e.g. index 3 with three tracks gives false.
     */
    private boolean isSameTrackList(List<Track> tracks) {
        boolean isSame = false;
        if (tracks != null && tracks.size() > getIndex()) {
            isSame = FmPreferences.getPointId(channelName).equals(String.valueOf(tracks.get(getIndex()).getDataId()));
        }
        return isSame;
    }

    @Override
    public void search(BaseMusicInfo musicInfo, MusicContent.MusicInfoListener listener, String from) {
    }

    @Override
    public void deleteSong(BaseMusicInfo musicInfo) {

    }

    @Override
    public boolean setFav(BaseMusicInfo musicInfo) {
        return false;
    }

    @Override
    public void songFinished(BaseMusicInfo musicInfo) {
        init();
    }

    @Override
    public List<BaseMusicInfo> getPendingList() {
        // The base result is discarded; this always returns null.
        super.getPendingList();
        return null;
    }

    /**
     * Album title fills both the album and artist fields; track.getAlbum() must be non-null or
     * this throws. The SDK Track is kept on the info object.
     */
    protected XmlyMusicInfo toMusicInfo(Track track) {
        XmlyMusicInfo xmlyMusicInfo = new XmlyMusicInfo();
        xmlyMusicInfo.setId(String.valueOf(track.getDataId()));
        xmlyMusicInfo.setmSongName(track.getTrackTitle());
        xmlyMusicInfo.setmAlbum(track.getAlbum().getAlbumTitle());
        xmlyMusicInfo.setmArtist(track.getAlbum().getAlbumTitle());
        xmlyMusicInfo.setmImageUrl(track.getCoverUrlSmall());
        xmlyMusicInfo.setTrack(track);
        return xmlyMusicInfo;
    }

    @Override
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
