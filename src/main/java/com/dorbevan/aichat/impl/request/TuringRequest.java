/*
 * Describes the POST request to the chat service. The endpoint comes from the annotation on
 * TuringRequestParam, and the body is a JSON object built from the query and city. The raw reply
 * is wrapped in a TuringResponse for TuringChat's handler.
 */
package com.dorbevan.aichat.impl.request;

import android.os.Build;

import com.dorbevan.aibase.http.base.BaseParamEntity;
import com.dorbevan.aibase.http.base.BasePostRequest;
import com.dorbevan.aibase.http.http.ParamEntity;
import com.dorbevan.aibase.http.http.URLBuilder;
import com.dorbevan.aichat.impl.turing.TuringResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class TuringRequest extends BasePostRequest {
    private String location;
    private String query;

    public TuringRequest(String location, String query) {
        this.location = location;
        this.query = query;
    }

    @Override
    public ParamEntity getParamEntity() {
        return new TuringRequestParam();
    }

    @Override
    public byte[] getBody() {
        return buildJsonBody();
    }

    @Override
    public Object parse(String dataStr) {
        return parseResponse(dataStr);
    }

    @URLBuilder.Path(host = "http://www.tuling123.com/openapi/api", url = "")
    private class TuringRequestParam extends BaseParamEntity {
    }

    public TuringResponse parseResponse(String dataStr) {
        TuringResponse response = new TuringResponse();
        response.parse(dataStr);
        return response;
    }

    private byte[] buildJsonBody() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("key", "YOUR_TURING_API_KEY");
            jsonObject.put("info", query);
            // Putting a null location removes the loc key, so a request without a city carries no
            // loc field; userid is the device serial.
            jsonObject.put("loc", location);
            jsonObject.put("userid", Build.SERIAL);
        } catch (JSONException e) {
            // The exception is only printed; the body then holds whatever fields were put before
            // it.
            e.printStackTrace();
        }
        // getBytes uses the platform default charset.
        return jsonObject.toString().getBytes();
    }
}
