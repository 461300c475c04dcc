/*
 * POSTs JSON describing the static cache set of MusicFileFactory and reads the reply into a
 * CachedlistResponse that only logs it. No state is held here; the body reflects whatever the
 * cache set contains when getBody runs.
 */
package com.dorbevan.carrobot.kaola.fm.server;

import android.text.TextUtils;

import com.dorbevan.aibase.http.base.BaseParamEntity;
import com.dorbevan.aibase.http.base.BasePostRequest;
import com.dorbevan.aibase.http.http.ParamEntity;
import com.dorbevan.aibase.http.http.URLBuilder;
import com.dorbevan.carrobot.kaola.fm.MusicFileFactory;
import com.dorbevan.carrobot.kaola.fm.MusicListParser;

public class MusicCachedlistRequest extends BasePostRequest {

    @Override
    public Object parse(String result) {
        return parseCachedlistResponse(result);
    }

    public CachedlistResponse parseCachedlistResponse(String result) {
        CachedlistResponse response = new CachedlistResponse();
        response.parse(result);
        return response;
    }

    @Override
    public ParamEntity getParamEntity() {
        return new MusicCachedlistRequestParam();
    }

    @URLBuilder.Path(host = "http://music.example/service/", url = "audio/upload/attr")
    class MusicCachedlistRequestParam extends BaseParamEntity {

    }

    @Override
    public byte[] getBody() {
        // The static set is read at call time, so the body changes as files are cached between
        // builds; empty JSON gives a null body.
        String json = MusicListParser.getInstance().buildCachedJson(MusicFileFactory.cacheSet);
        return TextUtils.isEmpty(json) ? null : json.getBytes();
    }
}
