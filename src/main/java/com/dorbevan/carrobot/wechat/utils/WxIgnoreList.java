/*
 * Keeps ids of users to ignore in a HashSet; ids can be added one at a time or in bulk. The sets
 * are not synchronized, which is why WxFsm locks on this object around each add.
 */
package com.dorbevan.carrobot.wechat.utils;

import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class WxIgnoreList {
	
	private Set<String> ignoredSet;
	private Set<String> userIgnoreList;

	public WxIgnoreList() {
		ignoredSet = new HashSet<String>();
		userIgnoreList = new HashSet<String>();
	}

	public void addUserIgnore(String wcId) {
		// Null or empty ids are skipped, and the set already prevents duplicates.
		if (!TextUtils.isEmpty(wcId) && !userIgnoreList.contains(wcId)) {
			userIgnoreList.add(wcId);
		}
	}

	public void addUserIgnoreList(Collection<String> collection) {
		AILog.d("WcIgnoreContactList", "addUserIgnoreList(), collection:"+collection);
		// A null collection throws NullPointerException. Empty strings in the collection are
		// added, unlike in addUserIgnore.
		userIgnoreList.addAll(collection);
	}


}
