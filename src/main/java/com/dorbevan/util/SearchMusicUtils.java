/*
 * Searches local tracks for substrings of song name, artist or album and keeps the latest matches
 * in a static list. searchMusic calls searchByNameAndArtist, which refills the shared resultList
 * and saves it, then builds a separate list without duplicate ids. saveList writes the matches to
 * a private app file with Java serialization, or a single null when there are none. loadList reads
 * objects back until it reaches that null or the end of the file.
 */
package com.dorbevan.util;

import android.content.Context;
import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.fm.bean.LocalMusicInfo;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public class SearchMusicUtils {
    /**
     * Shared by all methods. loadList replaces it, and saveList sets it to null when it is empty,
     * so readers must allow for null.
     */
    public static List<LocalMusicInfo> resultList = null;

    /**
     * compoundMusicInfo needs at least three elements: index 0 is matched against song names, 1
     * against artists and 2 against albums. A shorter array throws ArrayIndexOutOfBoundsException.
     */
    public static List<LocalMusicInfo> searchMusic(List<LocalMusicInfo> datalist, String[] compoundMusicInfo) {
        List<LocalMusicInfo> searchMiMusic = new ArrayList<LocalMusicInfo>();
        List<LocalMusicInfo> temp = searchByNameAndArtist(datalist, compoundMusicInfo[0], compoundMusicInfo[1],
                compoundMusicInfo[2]);

        // null means all three terms were empty, the data list was empty, or nothing matched; an
        // empty list is returned instead.
        if (temp == null) {
            return searchMiMusic;
        } else {
            for (LocalMusicInfo localMusicInfo : temp) {
                // Keeps the first entry for each id and the search order, so a name hit placed
                // earlier wins over a later duplicate.
                if (!containsSameId(searchMiMusic, localMusicInfo)) {
                    searchMiMusic.add(localMusicInfo);
                }
            }
        }

        return searchMiMusic;
    }

    private static boolean containsSameId(List<LocalMusicInfo> temp, LocalMusicInfo localMusicInfo) {
        boolean isSame = false;

        for (LocalMusicInfo tempInfo : temp) {
            // Ids already in the output list must be non-null, since equals is called on them.
            if (tempInfo.getId().equals(localMusicInfo.getId())) {
                isSame = true;
                break;
            }
        }
        return isSame;
    }

    /**
     * 根据name、artist或者album来搜索本地音乐名称列表.
     *
     * @return List<LocalMusicInfo>
     */
    private static List<LocalMusicInfo> searchByNameAndArtist(List<LocalMusicInfo> datalist, String name, String
            artist, String musicName) {
        // Each term is optional and empty ones are skipped per track, but with all three empty
        // there is nothing to match.
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(artist) && TextUtils.isEmpty(musicName)) {
            return null;
        }
        if (datalist == null || datalist.size() == 0) {
            return null;
        }
        if (resultList == null) {
            resultList = new ArrayList<LocalMusicInfo>();
        }
        // The list is cleared in place, so other holders of this reference see the new results.
        resultList.clear();
        LocalMusicInfo musicInfo = null;
        int len = datalist.size();
        for (int i = 0; i < len; i++) {
            musicInfo = datalist.get(i);
            // Name matches are inserted at index 0 and artist or album matches are appended, so
            // name hits come first, in reverse data order. Example: for A, B, C, where A and C match
            // by name and B by artist, the result is C, A, B. Each match skips the later tests.
            if (!TextUtils.isEmpty(name) && musicInfo.getmSongName().indexOf(name) >= 0) {
                resultList.add(0, musicInfo);
                AILog.i("SearchMusicUtils", "name right :" + musicInfo);
            } else if (!TextUtils.isEmpty(artist) && musicInfo.getmArtist().indexOf(artist) >= 0) {
                resultList.add(musicInfo);
                AILog.i("SearchMusicUtils", "artist right :" + musicInfo);
            } else if (!TextUtils.isEmpty(musicName) && musicInfo.getmAlbum().indexOf(musicName) >= 0) {
                resultList.add(musicInfo);
                AILog.i("SearchMusicUtils", "album right :" + musicInfo);
            }
        }
        // saveList sets resultList to null when nothing matched, so for a non-empty data list with
        // no hits this returns null.
        saveList();
        return resultList;
    }

    /**
     * Either way the file ends up holding a single null, and resultList becomes null through
     * saveList.
     */
    public static void clearSaveList() {
        if (resultList == null) {
            saveList();
        } else {
            synchronized (resultList) {
                resultList.clear();
            }
            AILog.i("SearchMusicUtils", "clearSaveList");
            saveList();
        }
    }

    public static void saveList() {
        FileOutputStream fileout = null;
        ObjectOutputStream objectout = null;
        try {
            // MODE_PRIVATE replaces the previous file contents.
            fileout = LauncherApplication.getAppContext().openFileOutput("musicresultlist", Context.MODE_PRIVATE);
            objectout = new ObjectOutputStream(fileout);
            if (resultList != null && resultList.size() != 0) {
                synchronized (resultList) {
                    for (LocalMusicInfo info : resultList) {
                        objectout.writeObject(info);
                    }
                }
            } else {
                resultList = null;
                // A single null marks an empty list, and loadList stops on it. A non-empty list
                // has no trailing null, so loading it ends at end of file instead.
                objectout.writeObject(null);
            }
            fileout.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        AILog.i("SearchMusicUtils", "saveList");
    }

    public static void loadList() {
        // Starts from an empty list, so a missing or unreadable file leaves resultList null after
        // the check below.
        resultList = new ArrayList<LocalMusicInfo>();
        FileInputStream filein = null;
        ObjectInputStream objectin = null;
        try {
            filein = LauncherApplication.getAppContext().openFileInput("musicresultlist");
            objectin = new ObjectInputStream(filein);
            // Reading ends on the null marker or on EOFException, which is the normal end for a
            // non-empty saved list.
            while (true) {
                LocalMusicInfo info = (LocalMusicInfo) objectin.readObject();
                if (info == null) {
                    break;
                } else {
                    resultList.add(info);
                }
            }
        } catch (EOFException e) {

        } catch (NotSerializableException e) {
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (objectin != null) {
                    objectin.close();
                }
                if (filein != null) {
                    filein.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // An empty result is stored as null, the same convention saveList uses.
        if (resultList == null || resultList.size() == 0) {
            resultList = null;
        } else {
            AILog.i("SearchMusicUtils", "nameResultLists get from file is:" + resultList.size() + "long.");
            for (LocalMusicInfo info : resultList) {
                AILog.i("SearchMusicUtils", info.toString());
            }
        }
    }
}
