/*
 * Sends usage statistics to the com.tendcloud.tenddata SDK and, for named events, also to the
 * app's own log pipeline through LogManager. Every public entry point except logEvent only queues
 * a task on one shared single-thread executor, so SDK calls run off the caller's thread and in the
 * order they were submitted. UI inputs pass through three queued hops (reportUiAction,
 * reportUiInput, reportEventWithParams) on that same queue. EventNameMapper supplies the
 * translated labels and the bracketed event pairs.
 */
package com.dorbevan.carrobot.countly;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.PageConstants;
import com.dorbevan.carrobot.log.LogManager;
import com.dorbevan.carrobot.log.evl.EvlLogBody;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件统计上报
 *
 */
public class CountlyTracker {

	/**
	 * Single worker thread shared by every method here; it serializes all tracking work in
	 * submission order. Tasks go in with submit, so an exception thrown inside a task is held in
	 * the discarded Future and is never seen by the caller.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	
	public static void sendEvent(final Context context, final String ac) {
		executor.submit(new Runnable() {
			public void run() {
				com.tendcloud.tenddata.a.a(context, "YOUR_TALKINGDATA_APP_ID", ac);
			}
		});
	}
	
	
	public static void pageStart(final Context context, final String name) {
		executor.submit(new Runnable() {
			
			@Override
			public void run() {
				AILog.d("AnalyseConst", "pageStart: " + name);
				com.tendcloud.tenddata.a.a(context, name);
			}
		});
	}

	public static void pageEnd(final Context context, final String name) {
		executor.submit(new Runnable() {
			
			@Override
			public void run() {
				AILog.d("AnalyseConst", "pageEnd: " + name);
				com.tendcloud.tenddata.a.b(context, name);
			}
		});
	}
	
	
	public static void resume(final Activity activity) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				com.tendcloud.tenddata.a.a(activity);
			}
		});
	}
	
	
	public static void pause(final Activity activity) {
		executor.submit(new Runnable() {
			
			@Override
			public void run() {
				com.tendcloud.tenddata.a.b(activity);
			}
		});
	}

	
	
	/**
	 * eventPair must hold at least two elements: index 0 goes to both sinks as the name and index
	 * 1 as the second value. A shorter array fails inside the task, where the failure stays
	 * silent.
	 */
	public static void reportEvent(final String[] eventPair) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				String event_en = eventPair[0];
				String event_cn = eventPair[1];
				
				com.tendcloud.tenddata.a.b(LauncherApplication.getAppContext(), event_en, event_cn);
				// Runs on the executor thread here, so the local log body is built and submitted
				// after the SDK call.
				logEvent(event_en, event_cn, null);
			}
		});
	}
	

	public static void reportEventWithParams(final String[] eventPair, final Map<String, String> params) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				String eventName_en = eventPair[0];
				String eventName_cn = eventPair[1];
				// The same params map is later read by logEvent, so the caller should not change
				// it after this call.
				com.tendcloud.tenddata.a.a(LauncherApplication.getAppContext(), eventName_en, eventName_cn, params);
				logEvent(eventName_en, eventName_cn, params);
			}
		});
	}
	
	
	/**
	 * Builds a single "cmd" entry from the page description, the action and an optional translated
	 * extra. For example, action "click", extra "okKey" and isCountDown true give desc +
	 * "-click-蓝牙遥控器_确定键-倒计时". That entry is reported under buildEvent("UIInput", null), which is
	 * ["[2]UIInput", "[2]手势/遥控器/倒计时等非语音指令"].
	 */
	public static void reportUiInput(final boolean isCountDown,final PageConstants.PageIndicator indicator,final String action,final String extra) {
		executor.submit(new Runnable() {

			@Override
			public void run() {
					Map<String, String> event = new HashMap<String, String>(1);
					String detail = "";
					if (extra != null) {
						detail = "-"+EventNameMapper.translate(extra);
					}
					detail += isCountDown ? "-倒计时" : "";

					event.put("cmd", indicator.getPageDesc() + "-" + action + detail);
					String[] enEvent = EventNameMapper.buildEvent("UIInput", null);
					
					// Queues yet another task rather than reporting inline, so the event lands
					// after anything already queued.
					reportEventWithParams(enEvent, event);
			}
		});
	}

	public static void reportUiAction(final PageConstants.PageIndicator indicator,final String action, final String extra) {
		executor.submit(new Runnable() {

			@Override
			public void run() {
				// isCountDown is always false on this path, so the "-倒计时" suffix never appears.
				reportUiInput(false, indicator, action, extra);
			}
		});
	}
	
	
	/**
	 * Public and unqueued: it runs on whatever thread calls it. Each of the three text fields is
	 * URL-encoded as UTF-8 only when present; a null or empty value leaves that field of
	 * EvlLogBody as it was built. The note map is flattened into one JSON object before it is
	 * encoded.
	 */
	public static void logEvent(String eventName, String eventParam, Map<String, String> eventNote) {
		EvlLogBody body = new EvlLogBody(LauncherApplication.getAppContext());
		
		if (!TextUtils.isEmpty(eventName)) {
			try {
				body.eventName = URLEncoder.encode(eventName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if (!TextUtils.isEmpty(eventParam)) {
			try {
				body.eventParam = URLEncoder.encode(eventParam, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if(eventNote != null){
			JSONObject json = new JSONObject();
			for(Map.Entry<String, String> entry: eventNote.entrySet()) {
				
				try {
					json.put(entry.getKey(), entry.getValue());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			String jsonString = json.toString();
			if (!TextUtils.isEmpty(jsonString)) {
				try {
					body.eventNote = URLEncoder.encode(jsonString, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		// The timestamp is taken when the body is built, not when the event first happened, so
		// queueing delay is included.
		body.eventTime = System.currentTimeMillis();
		LogManager.getInstance().submitLog(body); 
	}
	
}
