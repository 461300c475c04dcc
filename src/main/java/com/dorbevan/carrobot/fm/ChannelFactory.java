/*
 * Builds the channel object for a channel type string. FmMusicContentImpl.setChannel calls it with
 * the outgoing channel's pending list, and only the "fm_music" branch passes that list on. The
 * choice is made with one TextUtils.equals check per known type.
 */
package com.dorbevan.carrobot.fm;

import android.text.TextUtils;

import com.dorbevan.carrobot.fm.bean.BaseMusicInfo;
import com.dorbevan.carrobot.fm.channel.BaseChannel;
import com.dorbevan.carrobot.fm.channel.FunnyChannel;
import com.dorbevan.carrobot.fm.channel.LocalChannel;
import com.dorbevan.carrobot.fm.channel.NetFavChannel;
import com.dorbevan.carrobot.fm.channel.NetMusicChannel;
import com.dorbevan.carrobot.fm.channel.NewsChannel;
import com.dorbevan.carrobot.fm.channel.TalkshowChannel;

import java.util.List;

public class ChannelFactory {

    /**
     * An unknown type returns null, and so does a null type, because TextUtils.equals matches null
     * only against null. A null channel makes FmMusicContentImpl log a warning in getDefaultList
     * and search.
     */
    public static BaseChannel create(String type, List<BaseMusicInfo> preChannelList) {
        BaseChannel channel = null;
        if (TextUtils.equals("fm_local", type)) {
            channel = new LocalChannel(type);
        } else if (TextUtils.equals("fm_music", type)) {
            channel = new NetMusicChannel(type, preChannelList);
        } else if (TextUtils.equals("fm_funny", type)) {
            channel = new FunnyChannel();
        } else if (TextUtils.equals("fm_news", type)) {
            channel = new NewsChannel();
        } else if (TextUtils.equals("fm_private", type)) {
            channel = new NetFavChannel(type);
        } else if (TextUtils.equals("fm_talkshow", type)) {
            channel = new TalkshowChannel();
        }
        return channel;
    }
}
