/*
 * Holds one contact's id, display name and head-picture URL, all fixed by the constructor.
 * toString prints all three, labelling the URL as "img".
 */
package com.dorbevan.carrobot.wechat.utils;

public class WxContact {

	private String wcId;
	private String name;
	private String headPicUrl;
	
	public WxContact(String wcId, String name, String headPicUrl) {
		this.wcId = wcId;
		this.name = name;
		this.headPicUrl = headPicUrl;
	}

	public String getWcId() {
		return wcId;
	}

	public String getName() {
		return name;
	}
	
	@Override
	public String toString() {
		return "wcId:" + wcId + ", name:"+name+", img:"+headPicUrl;
	}
	
}
