/*
 * POSTs a search for one track description and parses the reply into a SearchResponse carrying a
 * message and matching tracks. The request id goes into the annotated param entity, while the
 * shared list parser turns the track description into the JSON body when getBody runs.
 */
package com.dorbevan.carrobot.kaola.fm.server;

import android.text.TextUtils;

import com.dorbevan.aibase.http.base.BaseParamEntity;
import com.dorbevan.aibase.http.base.BasePostRequest;
import com.dorbevan.aibase.http.http.ParamEntity;
import com.dorbevan.aibase.http.http.URLBuilder;
import com.dorbevan.carrobot.fm.bean.BaseMusicInfo;
import com.dorbevan.carrobot.kaola.fm.MusicListParser;

public class MusicSearchRequest extends BasePostRequest {

    private BaseMusicInfo musicInfo;
    private String requestId;

    /**
     * Both values are stored as given; the track is converted to JSON only when the body is
     * requested.
     */
    public MusicSearchRequest(BaseMusicInfo musicInfo,String requestId) {
        this.musicInfo = musicInfo;
        this.requestId = requestId;
    }

    @Override
    public Object parse(String result) {
        return parseSearchResponse(result);
    }

    public SearchResponse parseSearchResponse(String result) {
        SearchResponse response = new SearchResponse();
        response.parse(result);
        return response;
    }

    @Override
    public ParamEntity getParamEntity() {
        MusicSearchRequestParam param = new MusicSearchRequestParam();
        param.requestId = requestId;
        return param;
    }

    @URLBuilder.Path(host = "http://music.example/service/", url = "audio/search")
    class MusicSearchRequestParam extends BaseParamEntity {
        public String requestId;
    }

    @Override
    public byte[] getBody() {
        String json = MusicListParser.getInstance().buildSearchJson(musicInfo);
        // Null or empty JSON yields a null body.
        return TextUtils.isEmpty(json) ? null : json.getBytes();
    }
}
