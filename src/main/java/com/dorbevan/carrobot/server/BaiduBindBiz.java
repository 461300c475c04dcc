/*
 * Posts a push-binding message to the device service and retries until the server answers with
 * status "2000" or six attempts have run. Once the loop ends, a non-empty "config" field from a
 * successful reply is handed to ConfigUpdater. The raw last response body is returned either way,
 * so callers also see a failure reply.
 */
package com.dorbevan.carrobot.server;

import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.http.base.ComNetParam;
import com.dorbevan.carrobot.config.ConfigUpdater;
import com.dorbevan.carrobot.upgrade.UpgradeActions;
import com.dorbevan.util.HttpUtil;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class BaiduBindBiz extends ServerInteractBase {

    public BaiduBindBiz() {
    	bizType = ServerBizType.BAIDU_BIND;
    }
    
    public String bindBaiduPush(String message) {
        String result = null;
        String data   = null;
        String config = null;
        int retryTimes = 0;
        boolean run = true;
        while (run) {
            retryTimes++;

            // The seventh pass only ends the loop, so at most six requests are made.
            if (retryTimes > 6) {
                run = false;
                continue;
            }

            try {
	            String url = "http://api.carhud.example/service/device/push_bind?" + ComNetParam.getCommonParam()
                        + "&zipver=" + UpgradeActions.getLocalVersion();
	            AILog.i("ServerInteract", "BaiduBindBiz url:" + url);
	            AILog.i("ServerInteract", "BaiduBindBiz message:" + message);
	            result = HttpUtil.request(url, message);

		        if (!StringUtils.isEmpty(result)) {
		            // A body that is not valid JSON throws a JSONException, which falls to the
		            // general catch below and stops all retrying.
		            JSONObject resultJson = new JSONObject(result);
		            AILog.i("ServerInteract", "BaiduBindBiz result:" + result);
		            // optString yields an empty string when status is absent, so such a reply
		            // counts as a failure and is retried.
		            if ("2000".equals(resultJson.optString("status"))) {
		            	data    = resultJson.optString("data");
		            	config  = resultJson.optString("config");
		                break;
		            }
		        }
		        AILog.e("ServerInteract", "BaiduBindBiz Net_Error,Please Check net connection!There will connect short time later!");
            } catch (ConnectException connectException) {
	            AILog.e("ServerInteract", "STATUS_REQUEST_TIMEOUT_ERR getHttpReq(), ConnectException", connectException);
	        } catch (SocketTimeoutException socketTimeoutException) {
	            AILog.e("ServerInteract", "STATUS_RESPONSE_TIMEOUT_ERR getHttpReq(), SocketTimeoutException", socketTimeoutException);
	        } catch (Exception e) {
                AILog.e("ServerInteract", "DeviceGenerateBiz ERROR:", e);
                break;
            }
            try {
	            // The pause grows with each failure: 5 s after the first, 10 s after the second,
	            // up to 30 s after the sixth, 105 s in all. An interrupt is only logged and the
	            // loop goes on.
	            Thread.sleep(5000*retryTimes);
            } catch (InterruptedException interruptedException) {
                AILog.e("ServerInteract", "DeviceGenerateBiz ERROR InterruptedException:", interruptedException);
            }
        }
        if(!TextUtils.isEmpty(config)){

            ConfigUpdater.applyConfig(config);

        }
        return result;
    }
}
