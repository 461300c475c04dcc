/*
 * Registers the device with the service after starting the push helper, retrying up to six times
 * until the reply's status is "2000". On success the full reply is passed to OperationResManager
 * and any phoneWxConf entries are stored through WxResIdHelper. The last raw reply is returned
 * whether or not it succeeded.
 */
package com.dorbevan.carrobot.server;

import android.text.TextUtils;
import android.util.Log;

import com.dorbevan.aibase.http.base.ComNetParam;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.operation.OperationResManager;
import com.dorbevan.carrobot.push.BaiduPushHelper;
import com.dorbevan.commons.db.helper.WxResIdHelper;
import com.dorbevan.util.HttpUtil;

import java.net.SocketTimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceGenerateBiz extends ServerInteractBase {

    public DeviceGenerateBiz() {
    	bizType = ServerBizType.DEVICE_GENERATE;
    }

    public String generateDevice(String message) {
        try {
        	// A failure to start push is logged and ignored so that registration still goes ahead.
        	BaiduPushHelper.start(LauncherApplication.getInstance());
	    } catch (Exception e) {
	    	Log.e("ServerInteract", "BaiduPushManager.startWork ERROR:", e);
	    }
        String result = null;
        int retryTimes = 0;
        boolean run = true;
        while (run) {
            retryTimes++;
            if (retryTimes > 6) {
                run = false;
                continue;
            }
            try {
	            String url = "http://api.carhud.example/service/device/generate?" + ComNetParam.getCommonParam();
	            result = HttpUtil.request(url, "generate");
		        if (!StringUtils.isEmpty(result)) {
		            JSONObject resultJson = new JSONObject(result);
		            Log.i("ServerInteract", "DeviceGenerateBiz result:" + result);
		            // getString throws when status is missing. That JSONException ends all retries
		            // in the general catch, as a parse error or an interrupt during the sleep
		            // does.
		            if ("2000".equals(resultJson.getString("status"))) {
                        OperationResManager.getInstance().startRequestRes(result);

                        JSONArray jsonArray = resultJson.optJSONArray("phoneWxConf");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            saveWxConfs(jsonArray);
                        }
		                break;
		            }
		        }
		        Log.e("ServerInteract", "Net_Error,Please Check net connection!There will connect short time later!");
	            // A fixed 5 s pause follows each failed reply, so six failures wait about 30 s in
	            // all.
	            Thread.sleep(5000);
            } catch (SocketTimeoutException socketTimeoutException) {
                // retried right away, without waiting
                socketTimeoutException.printStackTrace();
            } catch (Exception e) {
                Log.e("ServerInteract", "DeviceGenerateBiz ERROR:", e);
                break;
            }
        }
        return result;
    }

    /**
     * Stores each entry whose "vc" is all digits and whose "id" is non-empty, keyed by the parsed
     * number. For example {"vc":"42","id":"abc"} saves 42 with "abc", while a vc of "4.2" or an
     * empty id is skipped. An element that is not an object skips only itself.
     */
    private void saveWxConfs(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject jsonObject = array.getJSONObject(i);

                if (jsonObject == null) continue;

                String vc = jsonObject.optString("vc");
                String id = jsonObject.optString("id");

                if (TextUtils.isEmpty(vc) || TextUtils.isEmpty(id)) continue;

                if (TextUtils.isDigitsOnly(vc)) {
                    long v = Long.parseLong(vc);
                    WxResIdHelper.getInstance(LauncherApplication.getContext()).saveWxResId(v, id);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
