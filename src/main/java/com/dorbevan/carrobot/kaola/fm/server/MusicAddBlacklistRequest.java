/*
 * Describes a POST whose body is the favor-list JSON for a single track and whose reply is read
 * into an AddBlacklistResponse holding a message and track list. The annotated param entity
 * supplies host and path, getBody supplies the payload, and parse turns the reply text into a
 * response object.
 */
package com.dorbevan.carrobot.kaola.fm.server;

import android.text.TextUtils;

import com.dorbevan.aibase.http.base.BaseParamEntity;
import com.dorbevan.aibase.http.base.BasePostRequest;
import com.dorbevan.aibase.http.http.ParamEntity;
import com.dorbevan.aibase.http.http.URLBuilder;
import com.dorbevan.carrobot.fm.bean.RemoteMusicInfo;
import com.dorbevan.carrobot.kaola.fm.MusicListParser;

public class MusicAddBlacklistRequest extends BasePostRequest {

    private RemoteMusicInfo musicInfo;

    @Override
    public Object parse(String result) {
        return parseAddBlacklistResponse(result);
    }

    public AddBlacklistResponse parseAddBlacklistResponse(String result) {
        AddBlacklistResponse response = new AddBlacklistResponse();
        response.parse(result);
        return response;
    }

    @Override
    public ParamEntity getParamEntity() {
        return new MusicAddBlacklistRequestParam();
    }

    @URLBuilder.Path(host = "http://music.example/service/", url = "audio/upload/attr")
    class MusicAddBlacklistRequestParam extends BaseParamEntity {

    }

    @Override
    public byte[] getBody() {
        // The track field is wrapped in a one-element array because the JSON builder takes an
        // array of records.
        RemoteMusicInfo[] infos = new RemoteMusicInfo[1];
        infos[0] = musicInfo;
        String json = MusicListParser.getInstance().buildFavorJson(infos);
        return TextUtils.isEmpty(json) ? null : json.getBytes();
    }
}
