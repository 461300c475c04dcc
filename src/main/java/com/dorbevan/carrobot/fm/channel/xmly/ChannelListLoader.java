/*
 * Builds short random playlists from the Ximalaya open SDK for three channels. Talkshow makes one
 * album request per configured tag, then one track request per album, and keeps tracks from the
 * last 30 days. News requests one album list, then tracks per album, and keeps tracks from the
 * last 5 days. Funny draws from one hot track request. In the fan-out stages, a null map value
 * marks a request still pending; each reply fills or removes its entry, and the finishing step
 * goes on only when no entry is null. The static listener gets one result and is then cleared
 * along with all caches.
 */
package com.dorbevan.carrobot.fm.channel.xmly;

import android.util.Log;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.carrobot.fm.FmPreferences;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.album.AlbumList;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackHotList;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 获取新闻、脱口秀、笑话频道列表
 */
public class ChannelListLoader {
    /**
     * Listener of the running talkshow or news load. Because it is static, a new load replaces the
     * previous listener; it is nulled after one delivery, so later completions deliver nothing.
     */
    private static ChannelListener listener;
    /**
     * Number of tracks picked for one playlist.
     */
    private static int pageSize = 10; // 对于每个分类，一共返回多少条

    private static Map<Long, String> albumNames = new HashMap<>(); // key:albumId   value:albumName
    private static List<Long> albumIds = new ArrayList<>();
    /**
     * A set, so an album listed twice gets only one track request.
     */
    private static HashSet<Long> newsAlbumIds = new HashSet<>();
    private static List<Track> talkshowTracks = new ArrayList<>();
    /**
     * Recent news tracks to pick from; the pick loop removes what it takes.
     */
    private static HashSet<Track> newsTracks = new HashSet<>();
    /**
     * Per-album track lists; a null value marks a request still pending.
     */
    private static Map<Long, TrackList> talkshowTrackLists = new HashMap<>();
    private static Map<Long, TrackList> newsTrackLists = new HashMap<>();
    /**
     * Keyed by track id, so a track seen in several albums is logged once.
     */
    private static Map<Long, Track> trackById = new HashMap<>();
    /**
     * Per-tag album lists; a null value marks a tag whose request is pending.
     */
    private static Map<String, AlbumList> albumListsByTag = new HashMap<>();

    /**
     * Run after each delivery or failure, so the next load starts from empty collections.
     */
    private static void clearCaches() {
        albumNames.clear();
        albumIds.clear();
        newsAlbumIds.clear();
        newsTracks.clear();
        talkshowTracks.clear();
        talkshowTrackLists.clear();
        trackById.clear();
        albumListsByTag.clear();
        newsTrackLists.clear();
    }

    public static void loadTalkshowAlbums(final ChannelListener listener) {
        ChannelListLoader.listener = listener;
        // Example: a tag string "a,b" gives two album requests, each with its own
        // AlbumListCallback.
        List<String> tagList = Arrays.asList(TalkshowTagConfig.getTalkshowTags().split(","));

        Log.i("XmChannelList", "getConfig tag size:" + tagList.size());


        for (String tag : tagList) {
            // Page size is a setting on the shared CommonRequest instance, so it is set again
            // before each request.
            CommonRequest.getInstanse().setDefaultPagesize(pageSize);
            Map<String, String> mapQuery = new HashMap<String, String>();
            mapQuery.put("category_id", "28");
            mapQuery.put("page", "1");
            mapQuery.put("tag_name", tag);
            mapQuery.put("calc_dimension", "3");
            // Marks the tag pending before the request, so finishAlbumLoad waits for this tag's
            // reply.
            albumListsByTag.put(tag, null);
            CommonRequest.getUpToDateAlbums(mapQuery, new AlbumListCallback(tag));
        }
    }

    public static void loadFunnyTracks(final ChannelListener listener){
        Map<String, String> hotMap = new HashMap<String, String>();
        hotMap.put("category_id", "4");
        hotMap.put("page", "1");
        // Draws from up to 200 hot tracks. The listener is passed straight to the callback, not
        // stored in the static field, so this load skips clearCaches.
        CommonRequest.getInstanse().setDefaultPagesize(200);
        CommonRequest.getHotTracks(hotMap, new IDataCallBack<TrackHotList>() {
            @Override
            public void onSuccess(final TrackHotList result) {
                if (result == null || result.getTracks() == null || result.getTracks().size() == 0) {
                    listener.onFailure("empty back");
                    return;
                }

                AILog.e("XmChannelList", "onSuccess getFunnyList track size" + result.getTracks().size(), LogLevel.RELEASE);
                List<Track> tracks = result.getTracks();

                //从回来数据中随机选取十条
                Random random = new Random(System.currentTimeMillis());
                List<Track> trackList = new ArrayList<>();
                // Removing each picked track keeps the picks distinct. With fewer than pageSize
                // tracks, all of them are passed.
                for (int i = 0; i < pageSize && !tracks.isEmpty(); i++)
                {
                    int index = random.nextInt(tracks.size());
                    trackList.add(tracks.get(index));
                    tracks.remove(index);
                }
                listener.onTracksLoaded(trackList);

            }

            @Override
            public void onError(int code, String message) {
                AILog.e("XmChannelList", "onError " + code + ", " + message, LogLevel.RELEASE);
                listener.onFailure("" + code);
            }

        });
    }

    public static void loadNewsAlbums(final ChannelListener listener) {
        ChannelListLoader.listener = listener;
        Map<String, String> map = new HashMap<>();
        map.put("category_id", "1");
        map.put("calc_dimension", "1");
        // Asks for up to 20 news albums from category 1.
        CommonRequest.getInstanse().setDefaultPagesize(20);
        CommonRequest.getAlbumList(map, new IDataCallBack<AlbumList>() {
            @Override
            public void onSuccess(final AlbumList albumList) {
                if (albumList != null && albumList.getAlbums() != null) {
                    for (Album album : albumList.getAlbums()) {
                        AILog.e("XmChannelList", "album name & id : " + album.getAlbumTitle() + " " + album.getId());
                        newsAlbumIds.add(album.getId());
                    }
                }
                // Runs even when the album list is null or empty; loadNewsAlbumTracks then reports
                // "no Album".
                loadNewsAlbumTracks();
            }

            @Override
            public void onError(int code, String message) {
                AILog.e("XmChannelList", "onError " + code + ", " + message);
                listener.onFailure("" + code);
            }
        });
    }

    public static void loadNewsAlbumTracks() {
        AILog.i("XmChannelList", "getnewsAblumTrack()");
        // With no album ids, failure is reported and caches cleared, and the loop below has
        // nothing to do. If the listener is already null, nothing is reported.
        if (newsAlbumIds.isEmpty() && listener != null) {
            listener.onFailure("no Album");
            listener = null;
            clearCaches();
        }
        for (Long albumId : newsAlbumIds) {
            // The null entry is placed before the request so finishNewsLoad waits for this album.
            newsTrackLists.put(albumId, null);
            Map<String, String> mapQuery = new HashMap<>();
            CommonRequest.getInstanse().setDefaultPagesize(10);
            mapQuery.put("album_id", albumId + "");
            CommonRequest.getTracks(mapQuery, new NewsTracksCallback(albumId));
        }
    }

    public static void loadTalkshowAlbumTracks() {
        // Up to 30 tracks are asked for per talkshow album.
        CommonRequest.getInstanse().setDefaultPagesize(30);
        AILog.i("XmChannelList", "getAblumTrack()");
        if (albumIds.size() == 0 && listener != null) {
            listener.onFailure("no Album");
            listener = null;
            clearCaches();
        }
        for (Long albumId : albumIds) {
            talkshowTrackLists.put(albumId, null);
            Map<String, String> mapQuery = new HashMap<>();
            mapQuery.put("album_id", albumId + "");
            CommonRequest.getTracks(mapQuery, new TalkshowTracksCallback(albumId));
        }
    }

    /**
     * One instance per tag; stores that tag's album list, then tries to finish the album stage.
     */
    static class AlbumListCallback implements IDataCallBack<AlbumList> {
        private String tag;

        public AlbumListCallback(String tag) {
            this.tag = tag;
        }

        @Override
        public void onSuccess(AlbumList albumList) {
            handleAlbums(albumList);
        }

        public void handleAlbums(AlbumList albumList) {

            // A reply that arrives while another channel is selected is discarded and the per-tag
            // map cleared.
            if ("fm_talkshow".equals(FmPreferences.getChannel())) {
                Log.e("XmChannelList", "onSuccess " + (albumList != null));
                synchronized (albumListsByTag) {
                    if (albumList != null) {
                        AILog.e("XmChannelList", "onSuccess " + albumList.getTagName(), LogLevel.RELEASE);
                        albumListsByTag.put(tag, albumList);
                    } else {
                        // A null list removes the tag instead of storing it, so an empty reply
                        // does not block the other tags.
                        albumListsByTag.remove(tag);
                    }
                }
                finishAlbumLoad();
            } else {
                albumListsByTag.clear();
            }
        }

        @Override
        public void onError(int i, String s) {
            if ("fm_talkshow".equals(FmPreferences.getChannel())) {
                AILog.e("XmChannelList", "onError " + i + ", " + s, LogLevel.RELEASE);
                synchronized (albumListsByTag) {
                    albumListsByTag.remove(tag);
                }
                finishAlbumLoad();
            } else {
                albumListsByTag.clear();
            }

        }

        /**
         * Runs after each tag's reply and returns while any tag is still null, so only the call
         * that finds every tag answered collects album ids and starts the track requests. If every
         * tag failed, the map is empty, albumIds stays empty and loadTalkshowAlbumTracks reports
         * "no Album".
         */
        private void finishAlbumLoad() {
            synchronized (albumListsByTag) {
                Iterator it = albumListsByTag.entrySet().iterator();
                Map.Entry entry;
                Log.i("XmChannelList", "qureyMap Iterator start");
                while (it.hasNext()) {
                    Log.i("XmChannelList", "getNode");
                    entry = (Map.Entry) it.next();
                    if (entry.getValue() == null) {
                        Log.i("XmChannelList", entry.getKey() + " is null in step 2.");
                        return;
                    }
                    AlbumList albumList = (AlbumList) entry.getValue();
                    List<Album> list = albumList.getAlbums();
                    AILog.i("XmChannelList", "list size :" + list.size(), LogLevel.RELEASE);
                    for (Album album : list) {
                        albumNames.put(album.getId(), album.getAlbumTitle());
                        albumIds.add(album.getId());
                    }
                }
                Log.i("XmChannelList", "qureyMap Iterator end");
            }
            // Called outside the lock, once the album ids have been collected.
            loadTalkshowAlbumTracks();
        }
    }

    static class TalkshowTracksCallback implements IDataCallBack<TrackList> {
        private long albumId;

        public TalkshowTracksCallback(Long albumId) {
            this.albumId = albumId;
        }

        @Override
        public void onSuccess(final TrackList trackList) {
            handleTracks(trackList);
        }

        @Override
        public void onError(int i, String s) {

            if ("fm_talkshow".equals(FmPreferences.getChannel())) {
                Log.e("XmChannelList", "onError " + i + ", " + s);
                synchronized (talkshowTrackLists) {
                    talkshowTrackLists.remove(albumId);
                }
                finishTalkshowLoad();
            } else {
                talkshowTrackLists.clear();
            }
        }

        public void handleTracks(TrackList trackList) {

            if ("fm_talkshow".equals(FmPreferences.getChannel())) {
                Log.i("XmChannelList", "talkshow onSuccess " + (trackList != null));
                synchronized (talkshowTrackLists) {
                    if (trackList != null) {
                        talkshowTrackLists.put(albumId, trackList);
                    } else {
                        talkshowTrackLists.remove(albumId);
                    }
                }
                finishTalkshowLoad();
            } else {
                talkshowTrackLists.clear();
            }
        }

        /**
         * Uses the same pending check as finishAlbumLoad, here on the per-album track lists, and
         * returns while any album is still null.
         */
        private void finishTalkshowLoad() {
            AILog.i("XmChannelList", "check ok, finish to get");
            synchronized (talkshowTrackLists) {
                talkshowTracks.clear();
                Iterator it = talkshowTrackLists.entrySet().iterator();
                Map.Entry entry;
                Log.i("XmChannelList", "qureyTracksMap Iterator start");
                while (it.hasNext()) {
                    Log.i("XmChannelList", "getNode");
                    entry = (Map.Entry) it.next();
                    if (entry.getValue() == null) {
                        Log.i("XmChannelList", entry.getKey() + " is null in step 2.");
                        return;
                    }
                    TrackList tracksList = (TrackList) entry.getValue();
                    List<Track> tracks = tracksList.getTracks();
                    for (Track track : tracks) {
                        trackById.put(track.getDataId(), track);
                        // The long literal is needed: 30 days is 2,592,000,000 ms, more than the
                        // int maximum of 2,147,483,647.
                        if ((System.currentTimeMillis() - track.getCreatedAt()) < (1000L * 60 * 60 * 24 * 30)) { // 精确到1个月
                            talkshowTracks.add(track);
                        }
                    }
                }
                Log.i("XmChannelList", "qureyTracksMap Iterator end");
            }

            Iterator iterator = trackById.entrySet().iterator();
            int j = 0;
            while (iterator.hasNext()) {
                Map.Entry entry1 = (Map.Entry) iterator.next();
                AILog.i("XmChannelList", "at last we getTrack :" + j++ + ";name is" + ((Track) entry1.getValue()).getTrackTitle(), LogLevel.RELEASE);
            }

            List<Track> trackList = new ArrayList<>();

            //从回来数据中随机选取十条
            Random random = new Random(System.currentTimeMillis());
            if (talkshowTracks.size() != 0)
            {
                // Draws pageSize indexes one by one from talkshowTracks, leaving picked tracks in
                // place. The list has exactly pageSize entries whenever any track qualifies; with
                // none, an empty list is delivered.
                for (int i = 0; i < pageSize; i++)
                {
                    int index = random.nextInt(talkshowTracks.size());
                    trackList.add(talkshowTracks.get(index));
                }
            }
            // A null listener means a result or failure was already delivered, so nothing is
            // delivered and the caches are left as they are.
            if (listener != null) {
                listener.onTracksLoaded(trackList);
                listener = null;
                clearCaches();
            }
        }
    }

    /**
     * One instance per news album; stores that album's track list and tries to finish the news
     * stage.
     */
    static class NewsTracksCallback implements IDataCallBack<TrackList> {
        private long albumId;

        public NewsTracksCallback(Long albumId) {
            this.albumId = albumId;
        }


        @Override
        public void onSuccess(TrackList trackList) {
            handleNewsTracks(trackList);
        }

        @Override
        public void onError(int i, String s) {
            // Replies are used only while the news channel is selected; otherwise the per-album
            // map is cleared.
            if ("fm_news".equals(FmPreferences.getChannel())) {
                Log.e("XmChannelList", "onError " + i + ", " + s);
                synchronized (newsTrackLists) {
                    newsTrackLists.remove(albumId);
                }
                finishNewsLoad();
            } else {
                newsTrackLists.clear();
            }
        }

        public void handleNewsTracks(TrackList trackList) {
            if ("fm_news".equals(FmPreferences.getChannel())) {
                synchronized (newsTrackLists) {
                    if (trackList != null) {
                        newsTrackLists.put(albumId, trackList);
                    } else {
                        newsTrackLists.remove(albumId);
                    }
                }
                finishNewsLoad();
            } else {
                newsTrackLists.clear();
            }
        }

        /**
         * Returns while any album's track list is still pending; only a call that finds every
         * album answered builds the playlist.
         */
        private void finishNewsLoad() {

            synchronized (newsTrackLists) {
                for (Map.Entry entry : newsTrackLists.entrySet()) {
                    if (entry.getValue() == null) {
                        Log.i("XmChannelList", entry.getKey() + " doesn't get content yet in step 2.");
                        return;
                    }
                    TrackList tracksList = (TrackList) entry.getValue();
                    List<Track> tracks = tracksList.getTracks();
                    for (Track track : tracks) {
                        // 5 days is 432,000,000 ms, which fits in an int.
                        if ((System.currentTimeMillis() - track.getCreatedAt()) < (1000 * 60 * 60 * 24 * 5)) { // 精确到5天
                            newsTracks.add(track);
                        }
                    }
                }
            }

            for (Track track1 : newsTracks) {
                Log.i("XmChannelList", "***totalNewsTrack : track name ：" + track1.getTrackTitle());
            }

            List<Track> trackList = new ArrayList<>();

            //从回来的数据中随机选取十条
            Random random = new Random(System.currentTimeMillis());
            if (!newsTracks.isEmpty()) {
                // Picks by index from a snapshot list, because a set has no index access. A pick
                // leaves both, so no track is picked twice.
                List<Object> trackArray = new ArrayList<Object>(newsTracks);
                for (int i = 0; i < pageSize && !trackArray.isEmpty(); i++) {
                    int index = random.nextInt(trackArray.size());
                    trackList.add((Track)trackArray.get(index));
                    newsTracks.remove(trackArray.remove(index));
                }
            }

        // Delivers once, then drops the listener and clears every cache for the next load.
        if (listener != null) {
            Log.i("XmChannelList", "get playlist success !!!");
            listener.onTracksLoaded(trackList);
            listener = null;
            clearCaches();
        }

    }
}

    /**
     * onTracksLoaded may get an empty list when no track is recent enough. onFailure gets a short
     * reason or the error code as text.
     */
    public interface ChannelListener {
        void onTracksLoaded(List<Track> enabledSounds);

        void onFailure(String message);
    }
}
