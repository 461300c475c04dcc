/*
 * POSTs favor-list JSON for the tracks passed at construction and reads the reply into an
 * AddFavorlistResponse that only logs it. The JSON is built once in the constructor, so getBody
 * returns the same snapshot every time.
 */
package com.dorbevan.carrobot.kaola.fm.server;

import android.text.TextUtils;

import com.dorbevan.aibase.http.base.BaseParamEntity;
import com.dorbevan.aibase.http.base.BasePostRequest;
import com.dorbevan.aibase.http.http.ParamEntity;
import com.dorbevan.aibase.http.http.URLBuilder;
import com.dorbevan.carrobot.fm.bean.RemoteMusicInfo;
import com.dorbevan.carrobot.kaola.fm.MusicListParser;

public class MusicAddFavorlistRequest extends BasePostRequest {
    /**
     * Built once from the constructor arguments; later changes to those records do not reach the
     * body.
     */
    String jsonBody;

    public MusicAddFavorlistRequest(RemoteMusicInfo... params) {
        jsonBody = MusicListParser.getInstance().buildFavorJson(params);
    }

    @Override
    public Object parse(String result) {
        return parseAddFavorlistResponse(result);
    }

    public AddFavorlistResponse parseAddFavorlistResponse(String result) {
        AddFavorlistResponse response = new AddFavorlistResponse();
        response.parse(result);
        return response;
    }

    @Override
    public ParamEntity getParamEntity() {
        return new MusicAddFavorlistRequestParam();
    }

    @URLBuilder.Path(host = "http://music.example/service/", url = "audio/upload/attr")
    class MusicAddFavorlistRequestParam extends BaseParamEntity {

    }

    @Override
    public byte[] getBody() {
        // A null or empty JSON string yields a null body rather than an empty byte array.
        return TextUtils.isEmpty(jsonBody) ? null : jsonBody.getBytes();
    }
}
