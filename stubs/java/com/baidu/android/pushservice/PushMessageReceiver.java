package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Baidu cloud push's PushMessageReceiver: the callbacks
 * com.dorbevan.carrobot.push.BaiduPushMessageReceiver overrides, and the dispatch of the push
 * broadcasts named in the manifest to them. RECEIVE carries PushManager's bind and unbind
 * results; MESSAGE a pass-through message (extras "message_string", "custom_content");
 * notification.CLICK a clicked notification ("title", "description", "custom_content");
 * notification.ARRIVED a notification shown (the same extras).
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	public static final String ACTION_CLICK = "com.baidu.android.pushservice.action.notification.CLICK";
	public static final String ACTION_ARRIVED = "com.baidu.android.pushservice.action.notification.ARRIVED";

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (PushManager.ACTION_RECEIVE.equals(action)) {
			int error = intent.getIntExtra(PushManager.EXTRA_ERROR, 0);
			String requestId = intent.getStringExtra(PushManager.EXTRA_REQUEST_ID);
			String method = intent.getStringExtra(PushManager.EXTRA_METHOD);
			if (PushManager.METHOD_BIND.equals(method)) {
				String appId = null, userId = null, channelId = null;
				String content = intent.getStringExtra(PushManager.EXTRA_CONTENT);
				if (content != null) {
					try {
						JSONObject json = new JSONObject(content);
						appId = json.optString("appid");
						userId = json.optString("user_id");
						channelId = json.optString("channel_id");
					} catch (JSONException e) {
						error = PushManager.ERROR_NO_API_KEY;
					}
				}
				onBind(context, error, appId, userId, channelId, requestId);
			} else if (PushManager.METHOD_UNBIND.equals(method)) {
				onUnbind(context, error, requestId);
			}
		} else if (ACTION_MESSAGE.equals(action)) {
			onMessage(context, intent.getStringExtra("message_string"), intent.getStringExtra("custom_content"));
		} else if (ACTION_CLICK.equals(action)) {
			onNotificationClicked(context, intent.getStringExtra("title"), intent.getStringExtra("description"),
					intent.getStringExtra("custom_content"));
		} else if (ACTION_ARRIVED.equals(action)) {
			onNotificationArrived(context, intent.getStringExtra("title"), intent.getStringExtra("description"),
					intent.getStringExtra("custom_content"));
		}
	}

	public abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId);

	public abstract void onMessage(Context context, String message, String customContentString);

	public abstract void onNotificationClicked(Context context, String title, String description, String customContentString);

	public abstract void onNotificationArrived(Context context, String title, String description, String customContentString);

	public abstract void onSetTags(Context context, int errorCode, List<String> sucessTags, List<String> failTags, String requestId);

	public abstract void onDelTags(Context context, int errorCode, List<String> sucessTags, List<String> failTags, String requestId);

	public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);

	public abstract void onUnbind(Context context, int errorCode, String requestId);
}
