package com.dorbevan.carrobot.service;

import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.aibase.encrypt.MD5Util;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.bean.WeChatIncomingMsgInfo;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.countly.EventNameMapper;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.CommTTSInfo;
import com.dorbevan.carrobot.tts.bean.TTSInfo;
import com.dorbevan.carrobot.ui.screen.manager.WeChatManager;
import com.dorbevan.carrobot.wechat.utils.PendingIntentContent;
import com.dorbevan.carrobot.wechat.utils.WxIncomingMsgQueue;
import com.dorbevan.commons.db.entity.WxResId;
import com.dorbevan.commons.db.helper.WxResIdHelper;

import java.util.HashMap;
import java.util.List;

/**
 * Queues incoming WeChat messages from notifications. When PendingIntentContent holds a reply, it
 * types the reply into the open chat, presses send and brings this app back to the front.
 */
public class AutoReplyService extends AccessibilityService {
	/**
	 * Cleared at the start of every event and set only on the event that sent a reply, so it reads
	 * true only until the next event.
	 */
	public static boolean replyPending = false;
	/**
	 * Keyed by WeChat versionCode; values are the view ids findChatPage uses to find chat names.
	 * Because it is static, rows merged from the database last for the whole process.
	 */
	private static HashMap<Long, String> idsByVersion = new HashMap<Long, String>();
	private static final String[] messageTypeTags = {"[图片]", "[位置]", "[视频]", "[文件]", "[链接]", "[语音]", "[微信红包]", "[语音聊天]", "[视频聊天]", "[动画表情]"};
	/**
	 * Static, so the prompt about message details is spoken once per process. It is counted only
	 * after TTS completes.
	 */
	private static int notifyCount = 0;
	
	/**
	 * The resId field holds a version code here; these two entries track the table's bounds for
	 * versions it does not list.
	 */
	private WxResId lowestVersionEntry = new WxResId(0l, 780, "com.tencent.mm:id/cc");
	private WxResId highestVersionEntry = new WxResId(0l, 1000, "com.tencent.mm:id/afa");
	
	static {
		idsByVersion.put(780l, "com.tencent.mm:id/cc");
		idsByVersion.put(800l, "com.tencent.mm:id/a_7");
		idsByVersion.put(943l, "com.tencent.mm:id/ade");
		idsByVersion.put(960l, "com.tencent.mm:id/ade");
		idsByVersion.put(980l, "com.tencent.mm:id/ads");
		idsByVersion.put(1000l, "com.tencent.mm:id/afa");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored entries are merged over the built-in table and widen the bounds; a stored code
		// equal to a built-in one replaces its id.
		List<WxResId> storedEntries = WxResIdHelper.getInstance(this).queryWxResIds();
		if (storedEntries != null) {
			for (WxResId info : storedEntries) {
				idsByVersion.put(info.getResId(), info.getName());
				if (info.getResId() < lowestVersionEntry.getResId()) {
					lowestVersionEntry = info;
				}
				if (info.getResId() > highestVersionEntry.getResId()) {
					highestVersionEntry = info;
				}
			}
		}
		AILog.d("AutoReplyService", "onCreate", LogLevel.RELEASE);
	}
	@Override  
	public int onStartCommand(Intent intent, int flags, int startId) { 
		List<WxResId> storedEntries = WxResIdHelper.getInstance(this).queryWxResIds();
		if (storedEntries != null) {
			for (WxResId info : storedEntries) {
				idsByVersion.put(info.getResId(), info.getName());
				if (info.getResId() < lowestVersionEntry.getResId()) {
					lowestVersionEntry = info;
				}
				if (info.getResId() > highestVersionEntry.getResId()) {
					highestVersionEntry = info;
				}
			}
		}
		AILog.d("AutoReplyService", "onStartCommand", LogLevel.RELEASE);
	    // Asks the system to recreate the service after it is killed.
	    return START_STICKY;  
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		int eventType = event.getEventType();
		replyPending = false;
		switch (eventType) {
			case  AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
				AILog.d("AutoReplyService", "get notification event", LogLevel.RELEASE);
				handleNotification(event);
				break;
				
			case AccessibilityEvent.TYPE_VIEW_CLICKED:
				AILog.d("AutoReplyService", "get type view clicked event", LogLevel.RELEASE);
				// Content is empty when no reply is pending, so clicks are ignored then.
				if (!TextUtils.isEmpty(PendingIntentContent.getContent())) {
					String className = event.getClassName().toString();
					// Only clicks on these two view classes try to send.
					if (className.equals("android.widget.LinearLayout") || className.equals("android.widget.ImageButton")) {
						if (fillChatAndSend(PendingIntentContent.getText(), PendingIntentContent.getContent())) {
							clickSendButton();
							// The pending content is cleared after a send so later events do not
							// send it again.
							PendingIntentContent.setContent("");
							bringToFront();
							replyPending = true;
						}
					}
					AILog.d("AutoReplyService", "type view clicked className:" + className);
				}
				break;
			
			case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED: {
				AILog.d("AutoReplyService", "get type window state change receive name:" + PendingIntentContent.getText() + ",content:" + PendingIntentContent.getContent(), LogLevel.RELEASE);
				if (!TextUtils.isEmpty(PendingIntentContent.getContent())) {
					// 填入微信名称
					String chatName = extractChatName(event);
					// The earlier name is kept when none can be read from this window.
					if (!TextUtils.isEmpty(chatName)) {
						PendingIntentContent.setText(chatName);
					}
					
					AILog.d("AutoReplyService", "get type window state change chat name:" + PendingIntentContent.getText() + ",content:" + PendingIntentContent.getContent(), LogLevel.RELEASE);
					String className = event.getClassName().toString();
					// Only the main WeChat window tries to fill and send; other windows only
					// update the chat name.
					if (className.equals("com.tencent.mm.ui.LauncherUI")) {
						if (fillChatAndSend(PendingIntentContent.getText(), PendingIntentContent.getContent())) {
							AILog.d("AutoReplyService", "get type window state change send name:" + PendingIntentContent.getText() + ",content:" + PendingIntentContent.getContent(), LogLevel.RELEASE);
							clickSendButton();
							PendingIntentContent.setContent("");
							bringToFront();
							replyPending = true;
						}
					}
					CountlyTracker.reportEvent(EventNameMapper.buildEvent("WeChat", "msg_count"));
				}
				break;
			}
		}
	}

	@Override
	public void onInterrupt() {
		AILog.d("AutoReplyService", "onInterrupt", LogLevel.RELEASE);
	}

	private void handleNotification(AccessibilityEvent event) {
		List<CharSequence> texts = event.getText();
		// Stops at the first text item that was queued.
		if (!texts.isEmpty()) {
			for (CharSequence chars : texts) {
				if (handleWeChatMessage(chars.toString(), event)) {
					break;
				}
			}
		}
	}

	private boolean handleWeChatMessage(String message, AccessibilityEvent event) {
		boolean result = false;
		if (!TextUtils.isEmpty(message)) {
			AILog.d("AutoReplyService", "get wx msg : " + message, LogLevel.RELEASE);

			// position > 0, so a text starting with ":" goes to the prompt branch. Only the first
			// colon splits: "A: hi:there" gives name "A" and content " hi:there".
			int position = message.indexOf(":");
			// notification text in the form "name:content"
			if (position > 0) {
				String name = message.substring(0, position);
				String content = message.substring(position + 1, message.length());
				if (!isMediaPlaceholder(content)) {
					// The sender id is the MD5 of the display name. The blacklist and the pending
					// intent map both use it, so contacts with the same name share one id.
					String id = MD5Util.getStringMD5(name);
					if (!WeChatManager.getInstance(LauncherApplication.getContext()).checkInBlackList(id)) {
						PendingIntent pi = null;
						// pi stays null when the event carries no Notification.
						if (event.getParcelableData() != null && event.getParcelableData() instanceof Notification) {
							Notification notification = (Notification) event.getParcelableData();
							pi = notification.contentIntent;
						}

						WeChatIncomingMsgInfo info = new WeChatIncomingMsgInfo(WeChatIncomingMsgInfo.MsgType.TYPE_TEXT, id, name, content);
						info.setPendingIntent(pi);
						WxIncomingMsgQueue.getInstance().addIncomingMsg(info);
						WxIncomingMsgQueue.getInstance().notifyListeners(info);
						WeChatManager.getInstance(LauncherApplication.getContext()).addPendingIntent(id, pi);
						result = true;
					}
				}
			}
			// no sender prefix: prompt once to enable message details in notifications
			else {
				// notifyCount rises only in onComplete. Notifications that arrive before the first
				// prompt finishes, or after an error, prompt again.
				if (notifyCount < 1) {
					CommTTSInfo ttsInfo = new CommTTSInfo(null, "收到一条微信消息，如需播报，请在微信设置中开启 通知显示消息详情功能", new TTSInfo.Listener() {
						
						@Override
						public void onError() {
							
						}
						
						@Override
						public void onComplete() {
							notifyCount++;
						}
					});
					TTSManager.getInstance().speak(ttsInfo);
				}
				
			}
		}
		return result;
	}

	private boolean isMediaPlaceholder(String message) {
		for (String s : messageTypeTags) {
			// Content that starts with a tag, such as "[微信红包]恭喜发财", is media and dropped.
			if (message.trim().startsWith(s)) {
				return true;
			}
		}

		return false;
	}

	@SuppressLint("NewApi")
	private void clickSendButton() {
		AccessibilityNodeInfo nodeInfo = getRootInActiveWindow();
		if (nodeInfo != null) {
			// The send button is looked up by three labels in turn, and every matching node is
			// clicked.
			List<AccessibilityNodeInfo> list = nodeInfo.findAccessibilityNodeInfosByText("发送");
			if (list != null) {
				AILog.i("AutoReplyService", "send list size:" + list.size(), LogLevel.RELEASE);
			} else {
				AILog.i("AutoReplyService", "send list:" + list, LogLevel.RELEASE);
			}
			if (list != null && list.size() > 0) {
				for (AccessibilityNodeInfo n : list) {
					n.performAction(AccessibilityNodeInfo.ACTION_CLICK);
				}

			} else {
				List<AccessibilityNodeInfo> en_list = nodeInfo.findAccessibilityNodeInfosByText("Send");
				if (en_list != null && en_list.size() > 0) {
					for (AccessibilityNodeInfo n : en_list) {
						n.performAction(AccessibilityNodeInfo.ACTION_CLICK);
					}

				} else {
					List<AccessibilityNodeInfo> tw_list = nodeInfo.findAccessibilityNodeInfosByText("傳送");
					if (tw_list != null && tw_list.size() > 0) {
						for (AccessibilityNodeInfo n : tw_list) {
							n.performAction(AccessibilityNodeInfo.ACTION_CLICK);
						}

					} else {
						// If no send button is found, the reply is dropped and this app returns to
						// the front.
						PendingIntentContent.setContent("");
						bringToFront();
					}
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private boolean fillChatAndSend(String name, String content) {
		boolean ret = false;
		AccessibilityNodeInfo nodeInfo = getRootInActiveWindow();
		if (nodeInfo != null) {
			AILog.d("AutoReplyService", "fill name:" + name + ",content:" + content, LogLevel.RELEASE);

			// Returns true only when the text was filled. Opening the chat or switching input
			// returns false and leaves the reply pending for a later event. If none of the three
			// works, the reply is dropped.
			if (fillEditText(nodeInfo, content)) {
				ret = true;
			} else if (findChatPage(nodeInfo, name) || switchVoiceToText(nodeInfo)) {

			} else {
				PendingIntentContent.setContent("");
				bringToFront();
			}
		}

		return ret;
	}

	private boolean findChatPage(AccessibilityNodeInfo nodeInfo, String name) {
		// Depth-first search. For each child it reads the WeChat versionCode, picks the name view
		// id, and clicks the parent of the first node whose trimmed text equals name.
		for (int i = 0; i < nodeInfo.getChildCount(); i++) {
			AccessibilityNodeInfo node = nodeInfo.getChild(i);
			if (node != null) {
				String id = "";
				long versionCode = 0;
				try {
					PackageManager packageManager = LauncherApplication.getContext().getPackageManager();
					PackageInfo packInfo = packageManager.getPackageInfo("com.tencent.mm", 0);
					// If the lookup fails, versionCode stays 0 and maps to the lowest entry,
					// unless a stored entry has code 0.
					versionCode = packInfo.versionCode;    
					AILog.d("AutoReplyService", "findChatPage weixin versionName:" + packInfo.versionName + ",versionCode:" + versionCode);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (idsByVersion.containsKey(versionCode)) {
					id = idsByVersion.get(versionCode);
				} else {
					// Codes outside the table use its nearest end. A code between known ones, such
					// as 900 with the built-in table, gets the fixed id below.
					if (versionCode < lowestVersionEntry.getResId()) {
						id = lowestVersionEntry.getName();
					} else if (versionCode > highestVersionEntry.getResId()) {
						id = highestVersionEntry.getName();
					} else {
						id = "com.tencent.mm:id/afa";
					}
				}

				// findAccessibilityNodeInfosByViewId exists from API 18; on older systems only the
				// recursion runs.
				if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
					
					List<AccessibilityNodeInfo> nodes = node.findAccessibilityNodeInfosByViewId(id);
					if (nodes != null) {
						AILog.d("AutoReplyService", "findChatPage name:" + name + ",size:" + nodes.size());
						if (nodes.size() > 0) {
							try {
								for (AccessibilityNodeInfo n : nodes) {
									// A node without text throws here. The catch ends this list,
									// and the search goes on in the children.
									if (name.equals(n.getText().toString().trim())) {
										AILog.d("AutoReplyService", n.toString());
										n.getParent().performAction(AccessibilityNodeInfo.ACTION_CLICK);
										return true;
		
									}
								}
							} catch (Exception e) {
								e.toString();
							}
		
						}
					} else {
						AILog.d("AutoReplyService", "findChatPage name:" + name + ",size:0");
					}
				}
				if (findChatPage(node, name)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean fillEditText(AccessibilityNodeInfo nodeInfo, String content) {
		boolean ret = false;
		// Fills the first EditText found depth-first, then stops. Returns true whenever one is
		// found, whether or not the action took effect.
		for (int i = 0; i < nodeInfo.getChildCount(); i++) {
			AccessibilityNodeInfo node = nodeInfo.getChild(i);
			if (node != null) {
				AILog.d("AutoReplyService", "class=" + node.getClassName());
				if ("android.widget.EditText".equals(node.getClassName())) {
					// ACTION_SET_TEXT exists from API 21. Below that, the text is pasted from the
					// clipboard, which replaces whatever the clipboard held.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						Bundle arguments = new Bundle();
						arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, content.toString());
						node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
						AILog.d("AutoReplyService", "findEditText sdk>=21 content:" + content);
					} else {
						Bundle arguments = new Bundle();
						// Selects the word before the cursor so the paste replaces it.
						arguments.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_MOVEMENT_GRANULARITY_INT, AccessibilityNodeInfo.MOVEMENT_GRANULARITY_WORD);
						arguments.putBoolean(AccessibilityNodeInfo.ACTION_ARGUMENT_EXTEND_SELECTION_BOOLEAN, true);
						node.performAction(AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY, arguments);
						node.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
						ClipData data = ClipData.newPlainText("label", content);
						ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
						cm.setPrimaryClip(data);
						// Below KitKat a toast asks the user to paste by hand, but the paste
						// action is still attempted.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
							Toast.makeText(LauncherApplication.getContext(), "系统版本过低，请手动粘贴...", Toast.LENGTH_LONG).show();
						}
						node.performAction(AccessibilityNodeInfo.ACTION_PASTE);
						AILog.d("AutoReplyService", "findEditText sdk<21 content:" + content + ",clipboard text:" + cm.getText().toString());
					}
					ret = true;
					break;
				} else if (fillEditText(node, content)) {
					ret = true;
					break;
				}
			}
		}

		return ret;
	}
	
	private boolean switchVoiceToText(AccessibilityNodeInfo nodeInfo) {
		for (int i = 0; i < nodeInfo.getChildCount(); i ++) {
			AccessibilityNodeInfo node = nodeInfo.getChild(i);
			if (node != null) {
				if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {

					// Clicks only the first node with this view id and reports success.
					List<AccessibilityNodeInfo> nodes = nodeInfo.findAccessibilityNodeInfosByViewId("com.tencent.mm:id/a3_");
					if (nodes != null && nodes.size() > 0) {
						try {
							for(AccessibilityNodeInfo n : nodes) {
								
								AILog.d("AutoReplyService", "change voice to text:" + n.toString());
								n.performAction(AccessibilityNodeInfo.ACTION_CLICK);
								return true;
								
							}
						} catch (Exception e) {
							e.toString();
						}
						
					}
				}
			}
		}
		return false;
	}

	private void bringToFront() {
		ActivityManager acm = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		// Only the three most recent tasks are checked. If this app's task is not among them,
		// nothing moves and only a log line is written.
		List<ActivityManager.RunningTaskInfo> tasks = acm.getRunningTasks(3);
		for (ActivityManager.RunningTaskInfo task : tasks) {
			if (task.baseActivity != null && task.baseActivity.getPackageName().equals("com.dorbevan.carrobot")) {
				acm.moveTaskToFront(task.id, ActivityManager.MOVE_TASK_WITH_HOME);
				AILog.d("AutoReplyService", "bring2Front sucess", LogLevel.RELEASE);
				return;
			}
		}
		AILog.d("AutoReplyService", "bring2Front fail", LogLevel.RELEASE);
	}

	private String extractChatName(AccessibilityEvent event) {
		String chatName = null;
		if (event != null && event.getContentDescription() != null) {
			String cd = event.getContentDescription().toString();
			// The content description must contain the prefix; the name runs from after it up to
			// the first "(". For example, "当前所在页面,与Team(3)" gives "Team". Without "(" the result
			// is null.
			if (!TextUtils.isEmpty(cd) && cd.indexOf("当前所在页面,与") >= 0) {
				String name = cd.replace("当前所在页面,与", "");
				int pos = name.indexOf("(");
				if (pos >= 0) {
					chatName = name.substring(0, pos);
				}
			}
		}
		return chatName;
	}

	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		AILog.d("AutoReplyService", "onServiceConnected", LogLevel.RELEASE);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		AILog.d("AutoReplyService", "onUnbind", LogLevel.RELEASE);
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AILog.d("AutoReplyService", "onDestroy", LogLevel.RELEASE);
	}
	
}
