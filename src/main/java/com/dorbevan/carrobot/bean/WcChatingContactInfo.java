/*
 * Describes one contact in a chat list by id, nickname, chat state and an unsent draft. The
 * constructor sets the first three, and draft stays null until setDraft is called.
 */
package com.dorbevan.carrobot.bean;

import com.dorbevan.ailbs.bean.BaseInfo;
import com.dorbevan.carrobot.wechat.utils.WcChatContactList;

import org.json.JSONObject;

public class WcChatingContactInfo extends BaseInfo {
	private String wcId;
	private String nickName;
	private WcChatContactList.ChatState mState;
	private String draft;

	private static final long serialVersionUID = 1L;

	public String getWcId() {
		return wcId;
	}

	public void setWcId(String wcId) {
		this.wcId = wcId;
	}

	public String getDraft() {
		return draft;
	}

	public void setDraft(String draft) {
		this.draft = draft;
	}

	public WcChatContactList.ChatState getState() {
		return mState;
	}

	public void setState(WcChatContactList.ChatState state) {
		mState = state;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public WcChatingContactInfo(String wcId, String nickName,
			WcChatContactList.ChatState state) {
		super();
		this.wcId = wcId;
		this.nickName = nickName;
		this.mState = state;
	}

	/**
	 * JSON conversion is not supported: toJson returns null and fromJson ignores its input.
	 */
	@Override
	public JSONObject toJson() {
		return null;
	}

	@Override
	public void fromJson(String arg0) {
	}

	/**
	 * Leaves out the chat state and the draft.
	 */
	@Override
	public String toString() {
		return "wcId:" + wcId + ", nickName:" + nickName;
	}

}
