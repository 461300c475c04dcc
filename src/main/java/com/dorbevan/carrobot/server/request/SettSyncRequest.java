/*
 * POST request that syncs a settings JSON object to the device/common endpoint. It sends the
 * object as a one-element JSON array and parses the reply into a SettSyncResponse. setSettings
 * must be called before the body is read. The array is rebuilt on every getBody call, so later
 * assignments to the field are picked up.
 */
package com.dorbevan.carrobot.server.request;

import com.dorbevan.aibase.http.base.BaseParamEntity;
import com.dorbevan.aibase.http.base.BasePostRequest;
import com.dorbevan.aibase.http.http.ParamEntity;
import com.dorbevan.aibase.http.http.URLBuilder;
import com.dorbevan.carrobot.server.response.SettSyncResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettSyncRequest extends BasePostRequest {
    private JSONObject settings;


    @Override
    public Object parse(String result) throws JSONException {
        return parseResponse(result);
    }

    @URLBuilder.Path(host = "http://lite.vendor.example/service/", url = "device/common")
    class SettSyncRequestParam extends BaseParamEntity {

    }

    @Override
    public ParamEntity getParamEntity() {
        return new SettSyncRequestParam();
    }

    @Override
    public byte[] getBody() {
        JSONArray array = new JSONArray();
        if (settings != null) {
            array.put(settings);
        }
        // Null settings produce the body [], not an empty body.
        return array.toString().getBytes();
    }

    public void setSettings(JSONObject settings) {
        this.settings = settings;
    }

    public SettSyncResponse parseResponse(String result) throws JSONException {
        SettSyncResponse response = new SettSyncResponse();
        response.parse(result);
        return response;
    }
}
