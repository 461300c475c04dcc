/*
 * Process-wide singleton that owns the ignore list, contact list and alias map, and routes events
 * to a main-looper Handler. sendEvent posts the event's numeric value as the message's what. Of
 * all the events, only EVT_SND_WX is acted on: its Bundle is unpacked into a SendMessage. A
 * SendTask then runs on the shared thread pool and fires the recipient's PendingIntent from
 * WeChatManager, after first storing the text in PendingIntentContent. shutDown returns the state
 * to idle, clears the shared incoming-message queue and drops the singleton.
 */
package com.dorbevan.carrobot.wechat.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.ThreadPoolManager;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.bean.WeChatContactInfo;
import com.dorbevan.carrobot.model.WeChatContactsData;
import com.dorbevan.carrobot.ui.screen.manager.WeChatManager;

import java.util.Collection;
import java.util.List;

public class WxFsm {
	
	private static WxFsm instance;
	private final Context context;
	private State state = State.ST_IDLE;


	/**
	 * Bound to the main looper, so handleMessage runs on the main thread whichever thread called
	 * sendEvent.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			Event evt = Event.getEvent(msg.what);
			AILog.d("WxFsm","handleMessage(), evt:" + evt);
			switch(evt) {
			case EVT_SND_WX:
				// The Bundle must carry the recipient under "snd_wx_to_usr" and the text under
				// "snd_wx_content", both as Strings.
				Bundle bd = (Bundle)msg.obj;
				String toUser = (String)bd.get("snd_wx_to_usr");
				String msgStr =(String)bd.get("snd_wx_content");
				SendMessage messageEntity = new SendMessage(toUser, msgStr);
				// Each send gets its own task, so its message is not replaced before it runs.
				SendTask task = new SendTask();
				task.setMessage(messageEntity);
				// Sending happens on a pool thread, so the PendingIntent lookup and send never
				// block the main thread.
				runAsync(task);
				break;
			default:
				break;
			}
		}
	};

	private WxIgnoreList ignoreList;
	private WxContactList contactList;
	private WxAliasMap aliasMap;

	public WxFsm(Context context) {
		AILog.d("WxFsm", "WxFsm(), constructed function");
		this.context = context;
		ignoreList = new WxIgnoreList();
		contactList = new WxContactList();
		aliasMap = new WxAliasMap();
	}
	
	/**
	 * The context passed on the first call is kept for the instance's whole life; contexts passed
	 * on later calls are ignored.
	 */
	public synchronized static WxFsm getInstance(Context context) {
		if (instance == null) {
			instance = new WxFsm(context);
		}
		return instance;
	}

	/**
	 * Clearing the incoming queue also removes its listeners and drops its singleton, so the next
	 * getInstance there creates an empty queue.
	 */
	private void resetFsm() {
		AILog.d("WxFsm", "resetFsm()", LogLevel.RELEASE);
		state = State.ST_IDLE;
		WxIncomingMsgQueue.getInstance().clear();
	}

	private void runAsync(Runnable runnable) {
		ThreadPoolManager.getInstance().addAsyncTask(runnable);
	}

	public void addIgnoreList(Collection<String> collection){
		// WxIgnoreList keeps its ids in HashSets, so updates are serialized by locking the list
		// object itself.
		synchronized (ignoreList){
			ignoreList.addUserIgnoreList(collection);
		}
	}
	public void addIgnore(String name){
		// Null or empty names are dropped before any lock is taken.
		if (!TextUtils.isEmpty(name)){
			synchronized (ignoreList){
				ignoreList.addUserIgnore(name);
			}
		}


	}
	public void sendEvent(Event evt, int arg1, Object obj) {
		// what carries Event.getValue(), which handleMessage maps back through Event.getEvent;
		// arg2 is always 0.
		handler.obtainMessage(evt.getValue(), arg1, 0, obj).sendToTarget();
	}

	public void sendEvent(Event evt, Object obj) {
		sendEvent(evt, 0, obj);
	}

	public void sendEvent(Event evt) {
		sendEvent(evt, null);
	}

	public String getAlias(String wxId) {
		return aliasMap.lookupName(wxId);
	}

	/**
	 * Builds a new WxContact from WeChatContactsData on every call, and returns null when the id
	 * is not found there.
	 */
	public WxContact getContact(String wxId) {
		WeChatContactsData wd = WeChatContactsData.getInstance(context);
		WeChatContactInfo wcInfo = wd.getContact(wxId);
		WxContact wxInfo = null;
		if (wcInfo != null) {
			wxInfo = new WxContact(wxId, wcInfo.getName(), wcInfo.getHeadPicUrl());
		}
		return wxInfo;
	}
	
	public List<WxContact> getContacts() {
		return contactList.getContacts();
	}

	/**
	 * Counts as active only while logged in, requesting contacts or looping on receive.
	 */
	public boolean isActive() {
		return state == State.ST_LOOP_RECV_WC || state == State.ST_LOGGED_IN || state == State.ST_REQING_CONTACT;
	}

	/**
	 * Later getInstance calls build a fresh instance; code still holding this object keeps a reset
	 * one.
	 */
	public void shutDown() {
		AILog.i("WxFsm", "shutDown()", LogLevel.RELEASE);
		resetFsm();
		if (instance != null) {
			instance = null;
		}
	}
	
	/**
	 * The numeric values, not the ordinals, are what travel in Message.what; for example,
	 * EVT_SND_WX travels as 10.
	 */
	public enum Event {
		EVT_LOGIN_CHECK(1),
		EVT_INIT(2),
		EVT_GOT_UUID(3),
		EVT_GOT_QRCODE(4),
		EVT_GOT_LOGIN_INFO(5),
		EVT_GOT_CONTACTS(6),
		EVT_GOT_PERSONAL_INFO(7),
		EVT_SESSION_TIMEOUT(8),
		EVT_RECV_MSG(9),
		EVT_SND_WX(10),
		EVT_READ_WX_MSG(11),
		EVT_GOT_RECENT_CONTACTS(12),
		EVT_REQ_CONTACTS(13),
		EVT_REQ_QRCODE(14),
		EVT_SND_WX_RET(15),
		EVT_EXIT(19),
		EVT_ERROR(20),
		EVT_MAX(100)
		;

		private int value;

		Event(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Linear scan over all constants; returns null when no constant has that value.
		 */
		public static Event getEvent(int value) {
			for (Event evt : Event.values()) { 
				if (evt.value == value) {
					return evt;
				}
			}
			return null;
		}
		
	}

	private enum State {
		ST_IDLE, ST_AUTH_ING, ST_CHECK_AUTH_INFO, ST_LOGGED_IN, ST_REQING_CONTACT, ST_LOOP_RECV_WC, ST_MAX
	}

	/**
	 * Created per send and given its message through setMessage before it is queued.
	 */
	private class SendTask implements Runnable{
		private SendMessage message;
		@Override
		public void run() {
			PendingIntent intent = WeChatManager.getInstance(LauncherApplication.getInstance()).getPendingIntent(message.getToUser());
			if(intent != null){
				try {
					// The content is stored before send, so it is already in place when the intent
					// fires.
					PendingIntentContent.setContent(message.getContent());
					intent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			}
			// Runs whether or not an intent was found or the send failed, so each recipient's
			// intent is used at most once.
			WeChatManager.getInstance(LauncherApplication.getInstance()).removePendingIntent(message.getToUser());
		}

		public void setMessage(SendMessage message){
			this.message = message;
		}
	}

	private class SendMessage{
		private String toUser;
		private String content;

		public String getToUser(){
			return this.toUser;
		}

		public String getContent(){
			return this.content;
		}

		public SendMessage(String to, String content){
			this.toUser = to;
			this.content = content;
		}
	}
	
}
