package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Baidu cloud push's PushManager, with the calls BaiduPushHelper makes. The push
 * server cannot be had here: startWork binds at once and reports the result, as the push service
 * does, by the RECEIVE broadcast to the app's PushMessageReceiver (manifest:
 * push.BaiduPushMessageReceiver), which calls onBind. The app id comes from the api key, the
 * user id from the api key and package, the channel id from the package and the device's
 * ANDROID_ID. Without an api key the bind fails (error code non-zero). stopWork reports onUnbind
 * the same way.
 */
public class PushManager {
	private static final String TAG = "BaiduPush";
	static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	static final String EXTRA_METHOD = "method";
	static final String EXTRA_ERROR = "error_msg";
	static final String EXTRA_CONTENT = "content";
	static final String EXTRA_REQUEST_ID = "request_id";
	static final String METHOD_BIND = "method_bind";
	static final String METHOD_UNBIND = "method_unbind";
	/** Error code reported when the bind request carries no api key. */
	static final int ERROR_NO_API_KEY = 1;
	/** Error code reported by stopWork when no bind is in force. */
	static final int ERROR_NOT_BOUND = 2;

	private static boolean working;
	private static boolean lbsEnabled;
	private static long requestCount;

	public static synchronized void startWork(Context context, int loginType, String apiKey) {
		String requestId = nextRequestId();
		Intent intent = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
		intent.putExtra(EXTRA_METHOD, METHOD_BIND);
		intent.putExtra(EXTRA_REQUEST_ID, requestId);
		if (TextUtils.isEmpty(apiKey)) {
			working = false;
			intent.putExtra(EXTRA_ERROR, ERROR_NO_API_KEY);
			Log.w(TAG, "startWork loginType=" + loginType + " without api key");
		} else {
			String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			JSONObject content = new JSONObject();
			try {
				content.put("appid", String.valueOf(positiveHash(apiKey) % 100000000L));
				content.put("user_id", String.valueOf(positiveHash(apiKey + ":" + context.getPackageName())));
				content.put("channel_id", String.valueOf(positiveHash(context.getPackageName() + ":" + deviceId)));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			working = true;
			intent.putExtra(EXTRA_ERROR, 0);
			intent.putExtra(EXTRA_CONTENT, content.toString());
			Log.i(TAG, "startWork loginType=" + loginType + " bound " + content);
		}
		context.sendBroadcast(intent);
	}

	public static synchronized void stopWork(Context context) {
		Intent intent = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
		intent.putExtra(EXTRA_METHOD, METHOD_UNBIND);
		intent.putExtra(EXTRA_REQUEST_ID, nextRequestId());
		intent.putExtra(EXTRA_ERROR, working ? 0 : ERROR_NOT_BOUND);
		working = false;
		Log.i(TAG, "stopWork, lbs was " + (lbsEnabled ? "on" : "off"));
		context.sendBroadcast(intent);
	}

	/** Location-based pushes on: kept as the push state and logged. */
	public static synchronized void enableLbs(Context context) {
		lbsEnabled = true;
		Log.i(TAG, "lbs enabled, working=" + working);
	}

	public static synchronized void disableLbs(Context context) {
		lbsEnabled = false;
		Log.i(TAG, "lbs disabled, working=" + working);
	}

	private static String nextRequestId() {
		requestCount++;
		return Long.toString(System.currentTimeMillis() / 1000) + requestCount;
	}

	/** A 63-bit hash of the text (FNV-1a), so equal input gives equal ids. */
	private static long positiveHash(String s) {
		long h = 0xcbf29ce484222325L;
		for (int i = 0; i < s.length(); i++) {
			h ^= s.charAt(i);
			h *= 0x100000001b3L;
		}
		return h & Long.MAX_VALUE;
	}
}
