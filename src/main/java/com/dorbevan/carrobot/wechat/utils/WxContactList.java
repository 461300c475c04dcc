/*
 * Holds a contact map and a contact list, both created empty.
 */
package com.dorbevan.carrobot.wechat.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WxContactList {
	
	private Map<String, WxContact> contactMap;
	List<WxContact> contacts;
	
	public WxContactList() {
		contactMap = new HashMap<String, WxContact>();
		contacts = new ArrayList<WxContact>();
	}

	/**
	 * Returns the list field itself, so callers that modify it change this object's contents.
	 */
	public List<WxContact> getContacts() {
		return contacts;
	}

	
}
