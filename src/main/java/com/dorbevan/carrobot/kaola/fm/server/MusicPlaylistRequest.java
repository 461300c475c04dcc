/*
 * Describes a GET for recommended tracks whose reply is parsed into a PlaylistResponse with a
 * message and track list. Callers set type, size and request id through setPlaylistParams, and
 * getParamEntity copies them onto the annotated param entity.
 */
package com.dorbevan.carrobot.kaola.fm.server;

import com.dorbevan.aibase.http.base.BaseGetRequest;
import com.dorbevan.aibase.http.base.BaseParamEntity;
import com.dorbevan.aibase.http.http.ParamEntity;
import com.dorbevan.aibase.http.http.URLBuilder;

public class MusicPlaylistRequest extends BaseGetRequest {

    private int audioType;
    private int size;
    private String requestId;

    @Override
    public Object parse(String result) {
        return parsePlaylistResponse(result);
    }

    /**
     * Must run before the param entity is built; otherwise the entity carries 0, 0 and null.
     */
    public void setPlaylistParams(int audioType, int size, String requestId) {
        this.audioType = audioType;
        this.size = size;
        this.requestId = requestId;
    }

    public PlaylistResponse parsePlaylistResponse(String result) {
        PlaylistResponse response = new PlaylistResponse();
        response.parse(result);
        return response;
    }

    @Override
    public ParamEntity getParamEntity() {
        // A new entity is made on every call, so it mirrors the field values at that moment.
        MusicSearchRequestParam param = new MusicSearchRequestParam();
        param.audio_type = audioType;
        param.size = size;
        param.requestId = requestId;
        return param;
    }

    @URLBuilder.Path(host = "http://music.example/service/", url = "audio/recommend")
    class MusicSearchRequestParam extends BaseParamEntity {
        public int audio_type;
        public int size;
        public String requestId;
    }

}
