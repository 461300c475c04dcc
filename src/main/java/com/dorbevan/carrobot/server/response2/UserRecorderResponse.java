/*
 * Parses a reply that carries a voice HTML URL. It logs the raw text at release level and keeps
 * data.voiceHtmlUrl when the status is 2000.
 */
package com.dorbevan.carrobot.server.response2;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.aibase.http.base.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRecorderResponse extends BaseResponse {
    private String voiceHtmlUrl = null;

    @Override
    public void parse(String result) throws JSONException {
        super.parseHeader(result);
        AILog.d("UserRecorderResponse", "result: " + result, LogLevel.RELEASE);
        JSONObject object = new JSONObject(result);
        if (object.optInt("status") == 2000) {
            JSONObject data = object.optJSONObject("data");
            if (data != null) {
                // optString returns an empty string when the key is missing, so the getter yields
                // null only when the status or data check did not pass.
                voiceHtmlUrl = data.optString("voiceHtmlUrl");
            }
        }
    }

    public String getVoiceHtmlUrl() {
        return voiceHtmlUrl;
    }

}
