/*
 * Keeps the reply body as an unparsed string and logs it; JSON parsing is left to TuringChat's
 * response handler.
 */
package com.dorbevan.aichat.impl.turing;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.http.base.BaseResponse;

public class TuringResponse extends BaseResponse {
    private static String TAG = "TuringResponse";
    private String result;

    @Override
    public void parse(String dataStr) {
        AILog.d(TAG, "result:" + dataStr);
        this.result = dataStr;
    }

    public String getResult() {
        return result;
    }
}
