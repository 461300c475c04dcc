/*
 * POST request that uploads a caller-supplied byte array as-is to the traffic/v1/upload/log
 * endpoint. The reply is parsed into a LogResponse, which reads only the common header.
 */
package com.dorbevan.carrobot.server.request;

import com.dorbevan.aibase.http.base.BaseParamEntity;
import com.dorbevan.aibase.http.base.BasePostRequest;
import com.dorbevan.aibase.http.http.ParamEntity;
import com.dorbevan.aibase.http.http.URLBuilder;
import com.dorbevan.carrobot.server.response.LogResponse;

import org.json.JSONException;

public class LogRequest extends BasePostRequest {
    private byte[] body;

    @Override
    public Object parse(String result) throws JSONException {
        return parseResponse(result);
    }

    @URLBuilder.Path(host = "http://lite.vendor.example/service/", url = "traffic/v1/upload/log")
    class LogRequestParam extends BaseParamEntity {

    }

    @Override
    public ParamEntity getParamEntity() {
        return new LogRequestParam();
    }

    @Override
    public byte[] getBody() {
        // Returns whatever setBody stored, or null if setBody was never called. Unlike the JSON
        // requests beside it, no array wrapping or encoding is applied.
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public LogResponse parseResponse(String result) throws JSONException {
        LogResponse response = new LogResponse();
        response.parse(result);
        return response;
    }
}
