/*
 * POST request that asks the upgrade service for update configuration. It adds no body override,
 * and the reply is parsed into an UpdateResponse that picks out this app's apk.
 */
package com.dorbevan.carrobot.server.request;

import com.dorbevan.aibase.http.base.BaseParamEntity;
import com.dorbevan.aibase.http.base.BasePostRequest;
import com.dorbevan.aibase.http.http.ParamEntity;
import com.dorbevan.aibase.http.http.URLBuilder;
import com.dorbevan.carrobot.server.response.UpdateResponse;

import org.json.JSONException;

public class UpdateRequest extends BasePostRequest {

    @Override
    public Object parse(String result) throws JSONException {
        return parseResponse(result);
    }

    @URLBuilder.Path(host = "http://upgrade.vendor.example/upgrade/", url = "update_apks/v1/get_conf")
    class UpdateRequestParam extends BaseParamEntity {
        /**
         * zipver defaults to the empty string, and nothing in this request changes it before
         * getParamEntity returns the entity.
         */
        public String zipver = "";
    }

    @Override
    public ParamEntity getParamEntity() {
        return new UpdateRequestParam();
    }

    public UpdateResponse parseResponse(String result) throws JSONException {
        UpdateResponse response = new UpdateResponse();
        response.parse(result);
        return response;
    }
}
