/*
 * POST request to the device/common endpoint. Its body is a JSON array holding the data object,
 * and its reply is parsed into an ObdErrorDataResponse.
 */
package com.dorbevan.carrobot.server.request;

import com.dorbevan.aibase.http.base.BaseParamEntity;
import com.dorbevan.aibase.http.base.BasePostRequest;
import com.dorbevan.aibase.http.http.ParamEntity;
import com.dorbevan.aibase.http.http.URLBuilder;
import com.dorbevan.carrobot.server.response.ObdErrorDataResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObdErrorDataRequest extends BasePostRequest {

    private JSONObject data;
    @Override
    public Object parse(String result) throws JSONException {
        return parseResponse(result);
    }

    @URLBuilder.Path(host = "http://lite.vendor.example/service/", url = "device/common")
    class ObdErrorDataRequestParam extends BaseParamEntity {

    }

    @Override
    public ParamEntity getParamEntity() {
        return new ObdErrorDataRequestParam();
    }

    public ObdErrorDataResponse parseResponse(String result) throws JSONException {
        // A JSONException from malformed response text propagates out of parse unchanged.
        ObdErrorDataResponse response = new ObdErrorDataResponse();
        response.parse(result);
        return response;
    }

    @Override
    public byte[] getBody() {
        return buildBody();
    }

    /**
     * Builds the body fresh on each call: a one-element array when data is non-null, otherwise the
     * empty array [], encoded with the default charset.
     */
    private byte[] buildBody() {
        JSONArray array = new JSONArray();
        if (data != null) {
            array.put(data);
        }
        return array.toString().getBytes();
    }
}
