/*
 * Static getters and setters over one private SharedPreferences file, "fmpref", read through the
 * LauncherApplication instance. Per-channel values use the channel name followed by a suffix as
 * the key, so the index of "fm_local" is stored as "fm_localindex". Every setter writes with
 * commit(), which saves synchronously on the calling thread. Getters fall back to fixed defaults
 * when a key is missing.
 */
package com.dorbevan.carrobot.fm;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbevan.carrobot.LauncherApplication;

public class FmPreferences {

    public static String getPlayMode() {
        // Returns this literal as the play mode until setPlayMode has stored one.
        return LauncherApplication
                .getInstance()
                .getSharedPreferences("fmpref", Context.MODE_PRIVATE)
                .getString("playMode", "orede_play");
    }

    public static void setPlayMode(String playmode) {
        SharedPreferences sp =
                LauncherApplication.getInstance().getSharedPreferences("fmpref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("playMode", playmode);
        // commit() blocks until the write finishes; its boolean result is not checked.
        editor.commit();
    }

    public static String getChannel() {
        // The default "fm_local" is the type ChannelFactory maps to LocalChannel, so a fresh
        // install starts on local music.
        return LauncherApplication.getInstance().getSharedPreferences("fmpref", Context.MODE_PRIVATE)
                .getString("channel", "fm_local");
    }

    public static void setChannel(String channel) {
        SharedPreferences sp =
                LauncherApplication.getInstance().getSharedPreferences("fmpref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("channel", channel);
        editor.commit();
    }

    /**
     * Holds the channel's playback position. LocalChannel and NetChannel read it as the start of
     * the list they play from, and 0 means the start of the list.
     */
    public static int getIndex(String channel) {
        return LauncherApplication
                .getInstance()
                .getSharedPreferences("fmpref", Context.MODE_PRIVATE)
                .getInt(channel + "index", 0);
    }

    public static void setIndex(String channel,int i) {
        SharedPreferences sp =
                LauncherApplication.getInstance().getSharedPreferences("fmpref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(channel + "index", i);
        editor.commit();
    }

    /**
     * Reads the current count, treating a missing key as 0, and stores that count plus one, so the
     * first call stores 1.
     */
    public static void incrementUsedTime() {
        SharedPreferences sp =
                LauncherApplication.getInstance().getSharedPreferences("fmpref", Context.MODE_PRIVATE);
        int i = sp.getInt("fmUsedTime", 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("fmUsedTime", i + 1);
        editor.commit();
    }

    public static int getUsedTime() {
        return LauncherApplication.getInstance().getSharedPreferences("fmpref", Context.MODE_PRIVATE)
                .getInt("fmUsedTime", 0);
    }

    public static void setChooseGuide(int i) {
        SharedPreferences sp =
                LauncherApplication.getInstance().getSharedPreferences("fmpref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("chooseguide", i);
        editor.commit();
    }

    public static int getChooseGuide() {
        return LauncherApplication.getInstance().getSharedPreferences("fmpref", Context.MODE_PRIVATE)
                .getInt("chooseguide", 0);
    }

    /**
     * Returns "emptyInfo" when no value has been stored for this channel.
     */
    public static String getPointId(String channel) {
        return LauncherApplication
                .getInstance()
                .getSharedPreferences("fmpref", Context.MODE_PRIVATE)
                .getString(channel + "pointId", "emptyInfo");
    }

    public static void setPointId(String channel,String id) {
        SharedPreferences sp =
                LauncherApplication.getInstance().getSharedPreferences("fmpref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(channel + "pointId", id);
        editor.commit();
    }

    /**
     * Pages start at 1, unlike the index, which starts at 0.
     */
    public static int getPage(String channel) {
        return LauncherApplication
                .getInstance()
                .getSharedPreferences("fmpref", Context.MODE_PRIVATE)
                .getInt(channel + "page", 1);
    }

    public static void setPage(String channel,int i) {
        SharedPreferences sp =
                LauncherApplication.getInstance().getSharedPreferences("fmpref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(channel + "page", i);
        editor.commit();
    }

    /**
     * Stores the value under the "musicsource" key in the same preferences file.
     */
    public static void setMusicSource(String s) {
        SharedPreferences sp =
                LauncherApplication.getInstance().getSharedPreferences("fmpref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("musicsource", s);
        editor.commit();
    }
}
