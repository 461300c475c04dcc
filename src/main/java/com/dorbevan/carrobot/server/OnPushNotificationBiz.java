/*
 * Fetches pending HUD commands from the device service and dispatches each by its hudCmdType.
 * Setup lists go through handleSetup, WX_ADDRESS and WX_LOCATION commands are queued on
 * PushMessageNotifier, and notices are spoken through TTSManager. The request is retried up to six
 * times, with a growing pause, until a reply has status "2000". A JSON error in the reply or in
 * any one command escapes to the outer catch and abandons the whole fetch, including commands not
 * yet handled.
 */
package com.dorbevan.carrobot.server;

import android.util.Log;

import com.dorbevan.aibase.http.base.ComNetParam;
import com.dorbevan.carrobot.notification.PushMessage;
import com.dorbevan.carrobot.notification.PushMessageNotifier;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.util.HttpUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnPushNotificationBiz extends ServerInteractBase{
    public final String key = "key";
    public final String value = "value";
    private static Thread workerThread = null;

    public OnPushNotificationBiz() {
    	
    }
    
    /**
     * message is not read; the request body is always empty, and the method returns null on every
     * path.
     */
    public String fetchHudCmds(String message) {
        try {
            int retryTimes = 0;
            boolean run = true;
            String url = "http://api.carhud.example/service/device/hud_cmds?" + ComNetParam.getCommonParam();
            String result = null;
            while (run) {
            	
            	retryTimes++;
            	
                if (retryTimes > 6) {
                    run = false;
                    continue;
                }

                try {
                    // A thrown request error becomes null, so it is retried like an empty reply
                    // instead of ending the loop.
                    result = HttpUtil.request(url, "");
                } catch (Exception e) {
                    Log.e("ServerInteract", "OnPushNotificationBiz request ERROR:", e);
                    result = null;
                }
                if (result == null) {
                    Log.e("ServerInteract", "OnPushNotificationBiz_gethudcmds_error,retryTimes:" + retryTimes);
                } else {
                    JSONObject resultJson = new JSONObject(result);

                    Log.i("ServerInteract", "OnPushNotificationBiz result:" + result);
                    if ("2000".equals(resultJson.getString("status"))) {
                    	JSONArray jsonArray = resultJson.getJSONArray("data");
                    	int arrindex = 0;
                    	int jsonArrayLen = jsonArray.length();
                    	// A type that matches no branch is skipped silently.
                    	for (arrindex = 0;arrindex<jsonArrayLen;arrindex++) {
                            JSONObject hudCmdJson = jsonArray.getJSONObject(arrindex);
                            Log.d("ServerInteract", "hudCmdJson:" + hudCmdJson);
                    		String type = hudCmdJson.getString("hudCmdType");
                    		if (SetupType.HUD_SETUP.getValue().equals(type)) {
                    			this.handleSetup(hudCmdJson);
                    		}else if ("WX_ADDRESS".equals(type)) {
                    			this.pushWxAddress(hudCmdJson);
                    		}else if ("WX_LOCATION".equals(type)) {
                    			this.pushWxLocation(hudCmdJson);
                    		}else if (SetupType.HUD_NOTICE.getValue().equals(type)) {
                                // Here the command's "data" is read as a string, while setup
                                // notices in handleSetup speak a JSON object's text.
                                TTSManager.getInstance().speak(new TipTtsInfo(hudCmdJson.getString("data")));
                    		}
                    	}
                        break;
                    } else {
                        Log.e("ServerInteract", "DeviceGenerateBiz_error_result:" + result);
                    }
                }

                // Pauses 3 s, 6 s, up to 18 s after each failed attempt; the sixth failure still
                // waits before the loop exits.
                Thread.sleep(3000*retryTimes);
            }

        } catch (Exception e) {
            Log.e("ServerInteract", "OnPushNotificationBiz ERROR:", e);
        }
        return null;
    }
    
    private void pushWxAddress(JSONObject hudCmd) throws JSONException {
    	String address = hudCmd.getString("data");
    	//放入消息的pool中等待提醒
    	PushMessage message = new PushMessage(PushMessage.MsgType.WC_ADDRESS, address);
    	PushMessageNotifier.getInstance().addMessage(message);
    }
    
    /**
     * data must be an object with label, latitude and longitude; a missing field throws and aborts
     * the whole fetch.
     */
    private void pushWxLocation(JSONObject hudCmd) throws JSONException {
    	JSONObject data = hudCmd.getJSONObject("data");
    	String address = data.getString("label");
    	double latitude = data.getDouble("latitude");
    	double longitude = data.getDouble("longitude");
    	//放入消息的pool中等待提醒
    	PushMessage message = new PushMessage(PushMessage.MsgType.WC_LOCATION, address, latitude, longitude);
    	PushMessageNotifier.getInstance().addMessage(message);
    }
    
	/**
	 * Walks the "data" array of key/value entries. A key must exactly match a SetupType constant
	 * name, or the entry is skipped with a warning. Only HUD_NOTICE acts, speaking its "value"
	 * object serialized as JSON text; every other known key is accepted and ignored.
	 */
	private void handleSetup(JSONObject hudCmd) throws JSONException {
		JSONArray jsonArray = hudCmd.getJSONArray("data");
		int len = jsonArray.length();
		JSONObject setup = null;
		SetupType type = null;
		for (int index = 0;index<len;index++) {
			setup = jsonArray.getJSONObject(index);
			try {
				type = SetupType.getByValue(setup.getString("key"));
			} catch (IllegalArgumentException e) {
				Log.w("ServerInteract", "unknown setup key:" + setup.getString("key"));
				continue;
			}
			switch (type) {
			case HUD_NOTICE: {
				JSONObject data = setup.getJSONObject("value");
                TTSManager.getInstance().speak(new TipTtsInfo(data.toString()));
				break;
			}
			default: {
				break;
			}
			}
		}
	}
    
	/**
	 * Each constant's string equals its own name, which lets getByValue rely on valueOf and lets
	 * getValue be compared with hudCmdType directly.
	 */
	public enum SetupType{
		HUD_SETUP("HUD_SETUP"),
		WX_USER_INFO("WX_USER_INFO"),
		HUD_FM_SETUP("HUD_FM_SETUP"),
		HUD_WIFI_PASS_SETUP("HUD_WIFI_PASS_SETUP"),
		MY_CAR_INFO("MY_CAR_INFO"),
		HUD_NOTICE("HUD_NOTICE");
		private final String value;  
		
		private SetupType(String value){  
			this.value = value;  
		}  
		
		public String getValue(){  
			return value;  
		}  
		
		/**
		 * Throws IllegalArgumentException for an unknown name, which handleSetup catches.
		 */
		public static SetupType getByValue (String value){  
			return SetupType.valueOf(value);  
		}  
	}
}
