/*
 * Response that reads only the common header fields through parseHeader and keeps no body data of
 * its own.
 */
package com.dorbevan.carrobot.server.response;

import com.dorbevan.aibase.http.base.BaseResponse;

import org.json.JSONException;

public class ObdErrorDataResponse extends BaseResponse {
    @Override
    public void parse(String result) throws JSONException {
        super.parseHeader(result);
    }
}
