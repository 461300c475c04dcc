/*
 * Static entry points that each start one minimum-priority background thread per call and return
 * at once: a keep-alive post, a push-binding request through BaiduBindBiz, and a HUD command
 * fetch. Every fetch goes through the single shared OnPushNotificationBiz instance, while each
 * bind creates its own BaiduBindBiz. Failures are only logged and no result reaches the caller.
 */
package com.dorbevan.carrobot.server;

import android.util.Log;

import com.dorbevan.aibase.http.base.ComNetParam;
import com.dorbevan.util.HttpUtil;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ServerInteract {
	/**
	 * Created once when the class loads; concurrent startHudFetch calls use it from separate
	 * threads.
	 */
	private static OnPushNotificationBiz pushBiz = new OnPushNotificationBiz();
	
    /**
     * Parses json as a push payload. Only hudCmdType "KEEP_ALIVE" triggers a request,
     * "WX_LOCATION" is only logged, and anything else is ignored. Malformed json or a missing
     * hudCmdType is logged by the outer catch.
     */
    public static void startKeepAlive(final String json) {
        Thread thread = new Thread() {
            public void run() {
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    String cmdType = jsonObj.getString("hudCmdType");
                    if(cmdType==null){
                        return;
                    }
                    if(!"KEEP_ALIVE".equals(cmdType)){
                        if("WX_LOCATION".equals(cmdType)){
                            Log.d("ServerInteract", json+"WX_LOCATION");
                        }
                        return;
                    }
                    String url ="http://api.carhud.example/service/device/keep_alive?" + ComNetParam.getCommonParam();
                    int retryTimes = 0;
                    while(true){
                        // Every exception here, including an unparseable reply, is caught and
                        // retried, so only the sixth attempt or status "2000" ends the loop.
                        try {
                            retryTimes++;

                            if (retryTimes > 6) {
                                return ;
                            }
                            String result = HttpUtil.request(url, "");
                            Log.i("ServerInteract", "WxKeepAliveBiz result:" + result);
                            if (!StringUtils.isEmpty(result)) {
                                JSONObject resultJson = new JSONObject(result);
                                if ("2000".equals(resultJson.getString("status"))) {
                                    return;
                                }
                            }
                        } catch (ConnectException connectException) {
                            Log.e("ServerInteract", "STATUS_REQUEST_TIMEOUT_ERR getHttpReq(), ConnectException", connectException);
                        } catch (SocketTimeoutException socketTimeoutException) {
                            Log.e("ServerInteract", "STATUS_RESPONSE_TIMEOUT_ERR getHttpReq(), SocketTimeoutException", socketTimeoutException);
                        } catch (Exception exception) {
                            Log.e("ServerInteract", "", exception);
                        }
                        // Waits 5 s, 10 s, up to 30 s between attempts; an interrupt here escapes
                        // to the outer catch and ends the thread.
                        Thread.sleep(5000*retryTimes);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("ServerInteract", "Get message handle error:" + json, e);
                }
            };
        };
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }
    
    public static void startBaiduBind(final String message) {
        Thread thread = new Thread() {
            public void run() {
            	try {
                    BaiduBindBiz bindBiz = new BaiduBindBiz();
                    // The bind result is discarded; BaiduBindBiz applies any returned config
                    // itself.
                    bindBiz.bindBaiduPush(message);
	    		} catch (Exception e) {
	    			Log.e("ServerInteract", "DoBaiduBind_error:", e);
	    		}
            };
        };
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public static void startHudFetch() {
        Thread thread = new Thread() {
            public void run() {
                try {
                    // fetchHudCmds ignores its argument, so null is passed.
                    pushBiz.fetchHudCmds(null);
                } catch (Exception e) {
                    Log.e("ServerInteract", "onPushNotificationBiz_error:", e);
                }
            };
        };
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }
    
}
