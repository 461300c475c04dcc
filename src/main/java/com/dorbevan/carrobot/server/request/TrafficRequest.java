/*
 * POST request to the traffic/v1/road_condition endpoint on a separate host. It sends the JSON
 * object set with setBody as the raw body and parses the reply into a TrafficResponse, which
 * collects road overview texts.
 */
package com.dorbevan.carrobot.server.request;

import com.dorbevan.aibase.http.base.BaseParamEntity;
import com.dorbevan.aibase.http.base.BasePostRequest;
import com.dorbevan.aibase.http.http.ParamEntity;
import com.dorbevan.aibase.http.http.URLBuilder;
import com.dorbevan.carrobot.server.response.TrafficResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class TrafficRequest extends BasePostRequest {

    private JSONObject body;

    @Override
    public Object parse(String result) throws JSONException {
        return parseResponse(result);
    }

    @URLBuilder.Path(host = "http://www.product.example/ccs/", url = "traffic/v1/road_condition")
    private class TrafficRequestParam extends BaseParamEntity {

    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

    private byte[] buildBody() {
        // Unlike the device/common requests, the object is sent bare rather than wrapped in an
        // array. With no object set, getBody returns null.
        if (body != null) {
            return body.toString().getBytes();
        }
        return null;
    }

    @Override
    public ParamEntity getParamEntity() {
        return new TrafficRequestParam();
    }

    public TrafficResponse parseResponse(String result) throws JSONException {
        TrafficResponse response = new TrafficResponse();
        response.parse(result);
        return response;
    }

    @Override
    public byte[] getBody() {
        return buildBody();
    }
}
