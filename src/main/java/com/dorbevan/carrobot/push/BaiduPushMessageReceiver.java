package com.dorbevan.carrobot.push;

import android.content.Context;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.carrobot.server.ServerInteract;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BaiduPushMessageReceiver extends PushMessageReceiver {

	/**
	 * Static, so it is shared by all receiver instances in the process and starts false after each
	 * process start. It records whether a bind has been reported to the server.
	 */
	private static boolean bound  = false;

	/**
	 * 绑定请求的结果回调。首次绑定成功时，将channel id和user id上报给服务端。
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示绑定成功；非0表示失败。
	 * @param appid
	 *            应用id
	 * @param userId
	 *            应用user id
	 * @param channelId
	 *            应用channel id
	 * @param requestId
	 *            向服务端发起的请求id
	 */
	@Override
	public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {

		String responseString = "onBind errorCode=" + errorCode + " appid="
				+ appid + " userId=" + userId + " channelId=" + channelId
				+ " requestId=" + requestId;
		AILog.d("ServerInteract", Thread.currentThread().getName() + "onBind " + responseString, LogLevel.RELEASE);

		// A failed bind clears the flag so the next successful bind is reported again.
		if (errorCode != 0) {
			AILog.e("ServerInteract", Thread.currentThread().getName() + " Baidu_bind_null " + responseString);
			bound = false;
		} else if (bound) {
			AILog.i("ServerInteract", Thread.currentThread().getName() + "********Has Binded: " + responseString);
		} else {
			Map<String, String> map = new HashMap<String, String>();
			map.put("type", "bind");
			map.put("channelId", channelId);
			map.put("userId", userId);
			// Produces an object with type "bind", channelId and userId. Key order follows the
			// HashMap and is not fixed.
			JSONObject json = new JSONObject(map);
			String jsonstr = json.toString();
			ServerInteract.startBaiduBind(jsonstr);
			// Set once the request is handed to ServerInteract, not when the server confirms it.
			bound = true;
		}
	}

	/**
	 * 接收透传消息的函数。
	 *
	 * @param context
	 *            上下文
	 * @param message
	 *            推送的消息
	 * @param customContentString
	 *            自定义内容,为空或者json字符串
	 */
	@Override
	public void onMessage(Context context, String message,
            String customContentString) {
        String messageString = "透传消息 message=\"" + message
                + "\" customContentStringBBB=" + customContentString;
		AILog.d("ServerInteract",messageString);

        // The pass-through message text goes to startKeepAlive. The custom content is only logged.
        ServerInteract.startKeepAlive(message);
	}

	/**
	 * 接收通知点击的函数。
	 *
	 * @param context
	 *            上下文
	 * @param title
	 *            推送的通知的标题
	 * @param description
	 *            推送的通知的描述
	 * @param customContentString
	 *            自定义内容，为空或者json字符串
	 */
	@Override
	public void onNotificationClicked(Context context, String title,
            String description, String customContentString) {
	}

	/**
	 * setTags() 的回调函数。
	 *
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码
	 * @param sucessTags
	 *            设置成功的tag
	 * @param failTags
	 *            设置失败的tag
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onSetTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags, String requestId) {
    }

	/**
	 * delTags() 的回调函数。
	 *
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码
	 * @param sucessTags
	 *            成功删除的tag
	 * @param failTags
	 *            删除失败的tag
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onDelTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags, String requestId) {
    }

	/**
	 * listTags() 的回调函数。
	 *
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码
	 * @param tags
	 *            当前应用设置的所有tag。
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,String requestId) {
    }

	/**
	 * PushManager.stopWork() 的回调函数。解绑成功时通知服务端。
	 *
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示从云推送解绑定成功；非0表示失败。
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
        String responseString = "onUnbind errorCode=" + errorCode + " requestId = " + requestId;
		AILog.i("ServerInteract",responseString , LogLevel.RELEASE);

		// Unbind is reported only after a bind was reported in this process. It sends empty
		// channelId and userId values.
		if (errorCode == 0 && bound) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("type", "unbind");
			map.put("channelId", "");
			map.put("userId", "");
			JSONObject json = new JSONObject(map);
			String jsonstr = json.toString();
			ServerInteract.startBaiduBind(jsonstr);
			bound = false;
		}
	}

	@Override
	public void onNotificationArrived(Context context, String title, String description, String customContentString) {
		String s = "onNotificationArrived  title=\"" + title + "\" description=\"" + description + "\" customContent=" + customContentString;
		AILog.d("ServerInteract",s );

		// Any notification arrival triggers a fetch. Title, description and custom content are
		// only logged.
		ServerInteract.startHudFetch();
	}
}
