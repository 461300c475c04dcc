/*
 * Keeps one shared in-memory list of music tracks read from the external media store, and hands
 * out copies of it. refreshMusics queries the store, cleans each title, artist and album, and
 * replaces the list only when at least one row was converted. getMusics, toJsonArray and
 * deleteMusic then read or trim that list under its own lock. refreshMusics also stores the first
 * track's cleaned name in preferences, and the names-hash methods only pass a value to or from the
 * preferences helper.
 */
package com.dorbevan.carrobot.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;
import android.text.TextUtils;
import android.util.Log;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.carrobot.fm.bean.LocalMusicInfo;
import com.dorbevan.util.PrefHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalMusicData extends BaseModel {

    /**
     * Punctuation, both ASCII and full-width, plus hyphen and whitespace; it is spliced inside a
     * character class, so the backslash escapes keep the brackets and the hyphen literal.
     */
    private static String SPECIAL_CHARS = "`~!@#$%^&*()_+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）+|{}【】‘；：”“’。，、？\\-\\s";

    /**
     * Matches any single character that is not an ASCII letter or digit, not in the CJK range
     * U+2E80 to U+9FFF and not in SPECIAL_CHARS; a title holding such a character, say an accented
     * é, is treated as unreadable.
     */
    private static String FILTER_REGEX = "[^a-zA-Z0-9\\u2E80-\\u9FFF" + SPECIAL_CHARS + "]";

    private static LocalMusicData instance;

    private final Pattern namePattern = Pattern.compile(FILTER_REGEX);

    /**
     * getMusics, deleteMusic and the updates in refreshMusics lock on this list itself;
     * refreshMusics also holds the instance lock, so two refreshes never overlap.
     */
    private final List<LocalMusicInfo> musicList = new ArrayList<>();

    public static synchronized LocalMusicData getInstance() {
        if (instance == null) {
            instance = new LocalMusicData();
        }
        return instance;
    }

    private LocalMusicData() {
    }

    public List<LocalMusicInfo> getMusics() {
        synchronized (musicList) {
            Log.i("MusicsData", "getMusics size:" + musicList.size());
            // Returns a copy, so callers can iterate or change it without touching the shared
            // list.
            return new ArrayList<LocalMusicInfo>(musicList);
        }
    }

    public boolean isEmpty() {
        return musicList.size() == 0;
    }

    public boolean hasMusics() {
        return musicList.size() > 0;
    }

    /**
     * Returns null when the query throws or finds no rows, after clearing the shared list.
     * Otherwise it returns a copy of the list, which keeps its old contents if no row could be
     * converted.
     */
    public synchronized List<LocalMusicInfo> refreshMusics(Context context) {
        AILog.i("MusicsData", "getMusicsWithRefresh start", LogLevel.RELEASE);
        List<LocalMusicInfo> musics = null;
        long costTimer = System.currentTimeMillis();
        Cursor mCursor = null;
        String[] query_projection = {Media._ID, Media.TITLE, Media.ARTIST, Media.DURATION, Media.DATA, Media.ALBUM, Media.DISPLAY_NAME};
        StringBuilder query_where = new StringBuilder();
        // Keeps only rows with a non-empty title that are flagged as music and last at least 30000
        // ms (30 seconds), ordered by the title sort key.
        query_where.append(Media.TITLE + " != ''");
        query_where.append(" AND " + Media.IS_MUSIC + " = 1");
        query_where.append(" AND " + Media.DURATION + " >= 30000");
        try {
            mCursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, query_projection, query_where.toString(), null, Media.TITLE_KEY);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        if (null == mCursor || mCursor.getCount() == 0) {
            if (musicList.size() > 0) {
                synchronized (musicList) {
                    musicList.clear();
                }
            }
            if (mCursor != null)
                mCursor.close();
            return musics;
        }

        List<LocalMusicInfo> tempList = new ArrayList<LocalMusicInfo>();

        if (null != mCursor) {
            AILog.i("MusicsData", "歌曲个数：" + mCursor.getCount(), LogLevel.RELEASE);
            try {
                //媒体库字段
                int colid = mCursor.getColumnIndex(Media._ID);
                int coltitle = mCursor.getColumnIndex(Media.TITLE);
                int colartist = mCursor.getColumnIndex(Media.ARTIST);
                int colduration = mCursor.getColumnIndex(Media.DURATION);
                int colpath = mCursor.getColumnIndex(Media.DATA);
                int colalbum = mCursor.getColumnIndex(Media.ALBUM);
                int coldisplayName = mCursor.getColumnIndex(Media.DISPLAY_NAME);

                //媒体库数据
                String songname;
                int i = 0;
                while (mCursor.moveToNext()) {
                    try {
                        songname = mCursor.getString(coltitle);
                        if (!TextUtils.isEmpty(songname)) {
                            AILog.d("MusicsData", "songname : " + songname + ", path : " + mCursor.getString(colpath));
                            Matcher match = namePattern.matcher(songname);
                            // An unreadable title falls back to the file's display name, which
                            // then goes through the same cleaning below.
                            if (match.find()) {
                                songname = mCursor.getString(coldisplayName);
                                AILog.d("MusicsData", "title乱码取displayname " + songname, LogLevel.RELEASE);
                            }

                            LocalMusicInfo item = new LocalMusicInfo();
                            item.setId(String.valueOf(mCursor.getLong(colid)));
                            // Keeps ASCII letters, digits, CJK U+4E00 to U+9FA5 and spaces, then
                            // drops all whitespace: "Hello World (Live)" becomes "HelloWorldLive".
                            item.setmSongName(songname.replaceAll("[^a-zA-Z0-9\\u4e00-\\u9fa5 ]", "").replaceAll("\\s{1,}", ""));

                            // If the artist or album column is null, replaceAll throws; the catch
                            // below skips only that row, so the scan continues with the next one.
                            String artist = mCursor.getString(colartist).replaceAll("[^a-zA-Z0-9\\u4e00-\\u9fa5 ]", "").replaceAll("\\s{1,}", "");

                            String album = mCursor.getString(colalbum).replaceAll("[^a-zA-Z0-9\\u4e00-\\u9fa5 ]", "").replaceAll("\\s{1,}", "");
                            item.setmArtist(artist);
                            item.setmAlbum(album);
                            item.setPath(mCursor.getString(colpath));
                            // Album art is addressed by a content URI built from the row id, not
                            // by a file path.
                            item.setmImageUrl(Uri.parse("content://media/external/audio/media/" + mCursor.getLong(colid) + "/albumart").toString());

                            tempList.add(item);
                            AILog.i("MusicsData", "本地 第" + i + "首歌曲：" + item.toString());
                            // i counts only added rows, so the log numbering has no gaps for
                            // skipped rows.
                            i++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the cursor even when reading stops early on an exception.
                if (mCursor != null) mCursor.close();
            }
        }

        costTimer = System.currentTimeMillis() - costTimer;
        AILog.d("MusicsData", "获取本地歌曲列表耗费时间:" + costTimer);

        // A scan where every row failed leaves the previous list and the stored first name
        // untouched.
        if (tempList.size() > 0) {
            synchronized (musicList) {
                musicList.clear();
                musicList.addAll(tempList);
                AILog.d("MusicsData", "setFirstMusicName()");
                // The first track in title-key order becomes the stored first music name.
                PrefHelper.setFirstMusicName(context, tempList.get(0).getmSongName());
                AILog.i("MusicsData", "musicsInfos:" + musicList);
            }
        }
        musics = new ArrayList<LocalMusicInfo>(musicList);

        return musics;
    }


    public JSONArray toJsonArray(Context context) throws JSONException {
        long costTimer = System.currentTimeMillis();
        JSONArray namesArray = new JSONArray();
        // Reads through the singleton, which is this same object; getMusics returns a copy, so
        // concurrent refreshes or deletes don't affect the loop.
        List<LocalMusicInfo> musicsInfos = LocalMusicData.getInstance().getMusics();
        for (LocalMusicInfo musicsInfo : musicsInfos) {
            JSONObject jsonObject = musicsInfo.toJson();
            namesArray.put(jsonObject);
        }
        costTimer = System.currentTimeMillis() - costTimer;
        AILog.d("MusicsData", "convert musics to json time cost:" + costTimer);
        return namesArray;
    }

    public void saveMusicNamesHash(Context applicationContext, final String musicNames) {
        PrefHelper.setMusicsHashcode(applicationContext, musicNames);
    }

    public int getMusicNamesHash(Context applicationContext) {
        return PrefHelper.getMusicsHashcode(applicationContext);
    }


    /**
     * Removes the first track whose id equals the given one; a null or unknown id leaves the list
     * unchanged. Search and removal share one lock, so a refresh cannot swap the list in between.
     */
    public void deleteMusic(String id) {
        Log.i("MusicsData", "delete" + id);
        LocalMusicInfo info = null;
        synchronized (musicList) {
            for (LocalMusicInfo item : musicList) {
                Log.i("MusicsData", "list:" + id);
                if (id != null && id.equals(item.getId())) {
                    info = item;
                    break;
                }
            }
            if (info != null) {
                musicList.remove(info);
                Log.i("MusicsData", "listlong:" + musicList.size());
            }
        }
    }

}
