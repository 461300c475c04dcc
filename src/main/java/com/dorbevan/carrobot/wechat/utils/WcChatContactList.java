package com.dorbevan.carrobot.wechat.utils;

/**
 * Holds the chat state type of a contact being chatted with (WcChatingContactInfo).
 */
public class WcChatContactList {

	public enum ChatState {
	}
}
