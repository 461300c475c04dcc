/*
 * POST request that sends one JSON object, wrapped in a JSON array, to the device/common endpoint
 * and parses the reply into an EndDataResponse. Callers set the object with setRequestData before
 * the request is sent. getBody rebuilds the body on every call from whatever the field holds at
 * that moment.
 */
package com.dorbevan.carrobot.server.request;

import com.dorbevan.aibase.http.base.BaseParamEntity;
import com.dorbevan.aibase.http.base.BasePostRequest;
import com.dorbevan.aibase.http.http.ParamEntity;
import com.dorbevan.aibase.http.http.URLBuilder;
import com.dorbevan.carrobot.server.response.EndDataResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EndDataRequest extends BasePostRequest {
    private JSONObject requestData;

    @Override
    public Object parse(String result) throws JSONException {
        return parseResponse(result);
    }

    @URLBuilder.Path(host = "http://lite.vendor.example/service/", url = "device/common")
    class EndDataRequestParam extends BaseParamEntity {
    }

    @Override
    public ParamEntity getParamEntity() {
        return new EndDataRequestParam();
    }

    public void setRequestData(JSONObject requestData) {
        this.requestData = requestData;
    }

    @Override
    public byte[] getBody() {
        return  buildBody();
    }

    private byte[] buildBody() {
        JSONArray array = new JSONArray();
        if (requestData != null) {
            array.put(requestData);
        }
        // With no data set, the body is the string [] rather than null. getBytes uses the platform
        // default charset, which is UTF-8 on Android.
        return array.toString().getBytes();
    }

    public EndDataResponse parseResponse(String result) throws JSONException {
        EndDataResponse response = new EndDataResponse();
        response.parse(result);
        return response;
    }
}
