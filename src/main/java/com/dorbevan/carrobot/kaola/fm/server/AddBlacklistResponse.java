/*
 * Logs the raw reply to a blacklist upload, then lets the shared list parser fill a track list and
 * return a message.
 */
package com.dorbevan.carrobot.kaola.fm.server;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.http.base.BaseResponse;
import com.dorbevan.carrobot.fm.bean.RemoteMusicInfo;
import com.dorbevan.carrobot.kaola.fm.MusicListParser;

import java.util.ArrayList;
import java.util.List;

public class AddBlacklistResponse extends BaseResponse {

    public String message;
    /**
     * Created empty with the object, so the parser always has a list to fill.
     */
    public List<RemoteMusicInfo> musicList = new ArrayList<>();

    @Override
    public void parse(String result) {
        AILog.d("MusicHttpAPI", result);
        message = MusicListParser.getInstance().parseMusicList(result, musicList);
    }
}
