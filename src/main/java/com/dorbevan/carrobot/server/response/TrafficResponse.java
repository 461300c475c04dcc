/*
 * Parses a road-condition reply and joins every non-empty overview text into one string, each
 * followed by a full-width comma. With status 2000, the data field is read as an array of objects.
 * With any other status, including a missing one that optInt reads as 0, it is read as a single
 * object.
 */
package com.dorbevan.carrobot.server.response;

import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.http.base.BaseResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrafficResponse extends BaseResponse {

    /**
     * Only ever appended to, so parsing a second reply on the same instance adds to the earlier
     * text.
     */
    private StringBuffer overviews = new StringBuffer();

    @Override
    public void parse(String result) throws JSONException {
        super.parseHeader(result);
        AILog.d("TrafficQuery",result);
        JSONObject object = new JSONObject(result);
        if (2000 == object.optInt("status")) {
            JSONArray data = object.optJSONArray("data");
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    // getJSONObject throws JSONException if an array element is not an object,
                    // which aborts the parse partway.
                    JSONObject jo = data.getJSONObject(i);
                    String overview = jo.optString("overview");
                    if (!TextUtils.isEmpty(overview)) {
                        overviews.append(overview).append("，");
                    }
                }
            }
        } else {
            JSONObject data = object.optJSONObject("data");
            if (data != null) {
                String overview = data.optString("overview");
                if (!TextUtils.isEmpty(overview)) {
                    overviews.append(overview).append("，");
                }
            }
        }
    }

    public String getOverview() {
        return overviews.toString();
    }
}
