/*
 * POSTs a listen report built from a list of tracks and reads the reply into an
 * AddHistorylistResponse that only logs it. Unlike the favor request, the JSON is built each time
 * getBody is called, from the list held by reference.
 */
package com.dorbevan.carrobot.kaola.fm.server;

import android.text.TextUtils;

import com.dorbevan.aibase.http.base.BaseParamEntity;
import com.dorbevan.aibase.http.base.BasePostRequest;
import com.dorbevan.aibase.http.http.ParamEntity;
import com.dorbevan.aibase.http.http.URLBuilder;
import com.dorbevan.carrobot.fm.bean.RemoteMusicInfo;
import com.dorbevan.carrobot.kaola.fm.MusicListParser;

import java.util.List;

public class MusicAddHistorylistRequest extends BasePostRequest {

    /**
     * Held by reference, so entries the caller adds or removes before the body is built are the
     * ones reported.
     */
    List<RemoteMusicInfo> musicList;

    public MusicAddHistorylistRequest(List<RemoteMusicInfo> list) {
        musicList = list;
    }

    @Override
    public Object parse(String result) {
        return parseAddHistorylistResponse(result);
    }

    public AddHistorylistResponse parseAddHistorylistResponse(String result) {
        AddHistorylistResponse response = new AddHistorylistResponse();
        response.parse(result);
        return response;
    }

    @Override
    public ParamEntity getParamEntity() {
        return new MusicAddHistorylistRequestParam();
    }

    @URLBuilder.Path(host = "http://music.example/service/", url = "audio/upload/attr")
    class MusicAddHistorylistRequestParam extends BaseParamEntity {

    }

    @Override
    public byte[] getBody() {
        String json = MusicListParser.getInstance().buildListenReport(musicList);
        // Null or empty JSON becomes a null body.
        return TextUtils.isEmpty(json) ? null : json.getBytes();
    }
}
