/*
 * POSTs JSON built from MusicFileFactory's static deletedFiles collection and reads the reply into
 * a GetBlacklistResponse, which only logs it. Like the cached-list request, it keeps no state of
 * its own.
 */
package com.dorbevan.carrobot.kaola.fm.server;

import android.text.TextUtils;

import com.dorbevan.aibase.http.base.BaseParamEntity;
import com.dorbevan.aibase.http.base.BasePostRequest;
import com.dorbevan.aibase.http.http.ParamEntity;
import com.dorbevan.aibase.http.http.URLBuilder;
import com.dorbevan.carrobot.kaola.fm.MusicFileFactory;
import com.dorbevan.carrobot.kaola.fm.MusicListParser;

public class MusicGetBlacklistRequest extends BasePostRequest {

    @Override
    public Object parse(String result) {
        return parseGetBlacklistResponse(result);
    }

    public GetBlacklistResponse parseGetBlacklistResponse(String result) {
        GetBlacklistResponse response = new GetBlacklistResponse();
        response.parse(result);
        return response;
    }

    @Override
    public ParamEntity getParamEntity() {
        return new MusicGetBlacklistRequestParam();
    }

    @URLBuilder.Path(host = "http://music.example/service/", url = "audio/upload/attr")
    class MusicGetBlacklistRequestParam extends BaseParamEntity {

    }

    @Override
    public byte[] getBody() {
        // The deleted-files collection is read when the body is built, not at construction; null
        // or empty JSON gives a null body.
        String json = MusicListParser.getInstance().buildUncachedJson(MusicFileFactory.deletedFiles);
        return TextUtils.isEmpty(json) ? null : json.getBytes();
    }
}
