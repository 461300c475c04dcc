/*
 * Reads the comma-separated talkshow tags from the app's private "xmconfig" preferences, or a
 * default of two tags when none are stored.
 */
package com.dorbevan.carrobot.fm.channel.xmly;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbevan.carrobot.LauncherApplication;

public class TalkshowTagConfig {

    public static String getTalkshowTags() {
        SharedPreferences preferences = LauncherApplication.getInstance().getSharedPreferences("xmconfig", Context.MODE_PRIVATE);
        return preferences.getString("talkshowtag", "干货铺子,奇葩绽放");
    }
}
