/*
 * Represents one received chat message: its type, sender userName and nickName, content, and extra
 * data for audio length or navigation. The static factories pick the type and the constructor:
 * createTextMsg and createAudioMsg use the four-argument one, and createNaviMsg the one that also
 * takes naviData. A PendingIntent can be attached afterwards; attaching it also passes the
 * nickname to PendingIntentContent.setText. Both constructors write a debug log line and start
 * usrType at USR_SINGLE, so isGroup returns false and toString omits the group member part.
 */
package com.dorbevan.carrobot.bean;

import android.app.PendingIntent;
import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.wechat.utils.PendingIntentContent;
import com.dorbevan.carrobot.wechat.utils.WxContact;

import org.json.JSONArray;

public class WeChatIncomingMsgInfo {
	public static enum MsgType {
		/**
		 * Each type carries a short string code returned by getMsgTypeValue, e.g. TYPE_AUDIO gives
		 * "audio" and TYPE_UNSUPPORT gives "unsupport".
		 */
		TYPE_TEXT("txt"), TYPE_FACE("face"), TYPE_AUDIO("audio"), TYPE_NAVI(
				"navi"), TYPE_UNSUPPORT("unsupport");

		String value;

		private MsgType(String value) {
			this.value = value;
		}

		public String getMsgTypeValue() {
			return value;
		}
	};
	public static enum UsrType{
		USR_SINGLE,
		USR_GROUP
	}
	
	private MsgType type;
	private UsrType usrType;
	private int audioLength;
	private String userName;
	private String nickName;
	private String content;
	private JSONArray naviData;
	private PendingIntent pendingIntent;
	private WxContact groupMember;

	/**
	 * Logs nickname, type and content. naviData starts null, so messages from createTextMsg and
	 * createAudioMsg return null from getNaviData.
	 */
	public WeChatIncomingMsgInfo(MsgType type, String userName,
			String nickName, String content) {
		this.type = type;
		this.userName = userName;
		this.nickName = nickName;
		this.content = content;
		this.naviData = null;
		this.usrType = UsrType.USR_SINGLE;
		AILog.d("WeChatIncomingMsgInfo","WeChatIncomingMsgInfo, nickName:" + nickName + ", type:" + type + ", content:" + content);

	}

	public WeChatIncomingMsgInfo(MsgType type, String userName,
			String nickName, String content, JSONArray naviData) {
		super();
		this.type = type;
		this.userName = userName;
		this.nickName = nickName;
		this.content = content;
		this.naviData = naviData;
		AILog.d("WeChatIncomingMsgInfo","WeChatIncomingMsgInfo");
		this.usrType = UsrType.USR_SINGLE;
	}

	/**
	 * Besides storing the intent, passes this message's nickName to PendingIntentContent.setText
	 * and logs it.
	 */
	public void setPendingIntent(PendingIntent intent) {
		PendingIntentContent.setText(nickName);
		AILog.d("WeChatIncomingMsgInfo","WeChatIncomingMsgInfo,setPendingIntent nickName:" + nickName);
		pendingIntent = intent;
	}

	public PendingIntent getPendingIntent() {
		return pendingIntent;
	}

	public static WeChatIncomingMsgInfo createTextMsg(String userName,
			String nickName, String content) {
		return new WeChatIncomingMsgInfo(MsgType.TYPE_TEXT, userName, nickName,
				content);
	}

	/**
	 * audioLength is set after construction; messages from the other factories keep 0.
	 */
	public static WeChatIncomingMsgInfo createAudioMsg(String userName,
			String nickName, String content, int audioLength) {
		WeChatIncomingMsgInfo info = new WeChatIncomingMsgInfo(
				MsgType.TYPE_AUDIO, userName, nickName,
				content);
		info.setAudioLength(audioLength);
		return info;
	}

	public static WeChatIncomingMsgInfo createNaviMsg(String userName,
			String nickName, String content, JSONArray naviData) {
		return new WeChatIncomingMsgInfo(MsgType.TYPE_NAVI, userName, nickName,
				content, naviData);
	}

	public boolean isText() {
		return type == MsgType.TYPE_TEXT;
	}

	public boolean isUnsupported() {
		return type == MsgType.TYPE_UNSUPPORT;
	}

	public boolean isFace() {
		return type == MsgType.TYPE_FACE;
	}

	public boolean isAudio() {
		return type == MsgType.TYPE_AUDIO;
	}

	public MsgType getType() {
		return type;
	}

	public String getUserName() {
		return userName;
	}

	public String getNickName() {
		return nickName;
	}

	public String getContent() {
		return content;
	}

	public JSONArray getNaviData() {
		return naviData;
	}
	
	public boolean isGroup(){
		return usrType == UsrType.USR_GROUP;
	}

	public int getAudioLength() {
		return audioLength;
	}

	public void setAudioLength(int audioLength) {
		this.audioLength = audioLength;
	}
	
	public WxContact getGroupMember(){
		return groupMember;
	}
	
	/**
	 * Uses only type, userName, nickName and content, so two messages that differ only in
	 * audioLength, naviData, pendingIntent or group data are equal. Two null text fields match
	 * each other.
	 */
	@Override
	public boolean equals(Object o) {
		return this == o
			|| (o != null
			&& o instanceof WeChatIncomingMsgInfo
			&& ((WeChatIncomingMsgInfo)o).type == this.type
			&& TextUtils.equals(((WeChatIncomingMsgInfo)o).userName, this.userName)
			&& TextUtils.equals(((WeChatIncomingMsgInfo)o).nickName, this.nickName)
			&& TextUtils.equals(((WeChatIncomingMsgInfo)o).content, this.content));
	}

	@Override
	public String toString() {
		// The group member part is added only for USR_GROUP, and then groupMember must be
		// non-null, or toString throws NullPointerException.
		String groupMemberInfo = (usrType==UsrType.USR_GROUP)?("groupMember:[" + groupMember.toString() + "], "):"";
		return type
			+ ": [ userName:" + userName 
			+ " , nickName:" + nickName
			+ " , content:" + content
			+ " , audioLength:" + audioLength
			+ " ]" + groupMemberInfo;
	}
}
