/*
 * Tracks how much attention each contact gets, using a per-contact counter that can promote the
 * contact to a white list, and keeps a separate black list. init loads both lists from WcDBHelper.
 * White-list contacts start with a full counter, and black-list ids go into a map used as a set.
 * Positive and negative signals move a contact's counter. On reaching the upper limit the contact
 * is saved to the database as type 0, and addBlackContact saves type 1 and drops the counter.
 * clear wipes memory and the database.
 */
package com.dorbevan.carrobot.wechat.utils;

import android.content.Context;
import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.database.WcDBHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WxWhiteBlackList {
	
	private Context context;
	private Map<String, ConcernCounter> whiteCounts;
	/**
	 * Used as a set: the keys matter and the values are always null.
	 */
	private Map<String,String> blackList;

	public WxWhiteBlackList(Context context) {
		this.context = context;
		whiteCounts = new HashMap<String, ConcernCounter>();
		blackList = new HashMap<String, String>();
	}
	
	public void init() {
		AILog.d("WcWhiteBlackList", "init()");
		List<String> whiteList = new ArrayList<String>();
		// This local shadows the field; the loop below writes to the field through this.blackList.
		List<String> blackList = new ArrayList<String>();
		WcDBHelper.getInstance(LauncherApplication.getContext()).loadContacts(whiteList, blackList);
		for (String wcId : whiteList) {
			// Loaded white contacts start at the upper limit, so they report white at once and
			// ignore later subtractions.
			whiteCounts.put(wcId, new ConcernCounter(ConcernCounter.UPPER_LIMIT));
			AILog.i("WcWhiteBlackList", "init(), whiteItem:"+wcId);
		}
		for (String wcId:blackList) {
			this.blackList.put(wcId, null);
			AILog.i("WcWhiteBlackList", "init(), blackItem:"+wcId);
		}
	}
	
	/**
	 * A new contact needs three calls in a row to become white: count 0 to 1, 2, then 3. The
	 * database update fires only on that third call, because later calls see white status and skip
	 * counting.
	 */
	public void addWhiteCount(String wcId) {
		if (TextUtils.isEmpty(wcId)) {
			AILog.e("WcWhiteBlackList", "addWhiteCount(), wcId is null");
		} else {
			AILog.d("WcWhiteBlackList", "addWhiteCount(), wcId:"+wcId);
			ConcernCounter counter = whiteCounts.get(wcId);
			boolean inWhiteList = false;
			if (counter == null) {
				counter = new ConcernCounter();
				whiteCounts.put(wcId, counter);
			} else {
				if (counter.getStatus() == ConcernCounter.STATUS_WHITE) {
					inWhiteList = true;
				}
			}
			if (!inWhiteList) {
				counter.addCount();
				if (counter.getStatus() == ConcernCounter.STATUS_WHITE) {
					AILog.i("WcWhiteBlackList", "addWhiteCount(), add wcId:"+wcId+" to whiteList");
					// type 0: white list contact
					WcDBHelper.getInstance(LauncherApplication.getContext()).updateContactType(wcId, 0);
				}

			}
		}
	}

	/**
	 * White contacts are left unchanged. Others count downwards, but reaching black status only
	 * changes the counter, not the black-list map or the database.
	 */
	public void subtractWhiteCount(String wcId) {
		if (!TextUtils.isEmpty(wcId)) {
			AILog.d("WcWhiteBlackList", "subtractWhiteCount(), wcId:"+wcId);
			ConcernCounter counter = whiteCounts.get(wcId);
			if (counter == null) {
				counter = new ConcernCounter();
				whiteCounts.put(wcId, counter);
			} else if (counter.getStatus() == ConcernCounter.STATUS_WHITE) {
				AILog.w("WcWhiteBlackList", "subtractWhiteCount(), item:"+counter+" in whiteList");
				return;
			}
			counter.subtractCount();
		}
	}

	/**
	 * Returns the counter's status, 0 normal, 1 white or 2 black, and 0 for an unknown or empty
	 * id.
	 */
	public int checkInWhiteList(String wcId) {
		int ret = 0;
		if (!TextUtils.isEmpty(wcId)) {
			ConcernCounter counter = whiteCounts.get(wcId);
			if (counter != null) {
				ret = counter.getStatus();
			}
		}
		AILog.d("WcWhiteBlackList", "checkInWhiteList(), ret:"+ret+", wcId:"+wcId);
		return ret;
	}

	/**
	 * Returns false for an empty id or an id already on the black list. A white counter is
	 * discarded, so checkInWhiteList then returns 0 for that id.
	 */
	public boolean addBlackContact(String wcId) {
		boolean ret = false;
		if (!TextUtils.isEmpty(wcId) && !blackList.containsKey(wcId)) {
			if (whiteCounts.containsKey(wcId)) {
				whiteCounts.remove(wcId);
			}
			blackList.put(wcId, null);
			ret = true;

			// type 1: black list contact
			WcDBHelper.getInstance(LauncherApplication.getContext()).updateContactType(wcId, 1);
		}
		AILog.d("WcWhiteBlackList", "addBlackContact(), ret:" + ret);
		return ret;
	}

	public boolean isInBlackList(String wcId) {
		if (TextUtils.isEmpty(wcId)) {
			return false;
		} else {
			return blackList.containsKey(wcId);
		}
	}

	/**
	 * A live key-set view: it reflects later changes to the black list.
	 */
	public Collection<String> getBlackList() {
		return blackList.keySet();
	}

	public void clear() {
		AILog.d("WcWhiteBlackList", "clear()");
		whiteCounts.clear();
		blackList.clear();
		WcDBHelper.getInstance(LauncherApplication.getContext()).clearContacts();
	}
	
	/**
	 * Keeps the count within -3 to 3, and a change of direction restarts the count at plus or
	 * minus 1. For example, starting at 2, three subtractions give -1, -2, then -3, which is
	 * black; one addition then gives 1.
	 */
	private class ConcernCounter {

		private static final int UPPER_LIMIT = 3;
		private static final int LOWER_LIMIT = -3;
		public static final int STATUS_NORMAL = 0;
		public static final int STATUS_WHITE = 1;
		public static final int STATUS_BLACK = 2;
		private int concernCount;
		
		public ConcernCounter(int count) {
			this.concernCount = count;
		}
		
		public ConcernCounter() {
			concernCount = 0;
		}

		public void addCount() {
			if (concernCount < 0) {
				concernCount = 1;
			} else {
				if (concernCount < UPPER_LIMIT) {
					concernCount++;
				}
			}
			AILog.d("WcWhiteBlackList", "addCount(), concernCount:" + concernCount);
		}
		
		public void subtractCount() {
			if (concernCount > 0) {
				concernCount = -1;
			} else {
				if (concernCount > LOWER_LIMIT) {
					concernCount--;
				}
			}
			AILog.d("WcWhiteBlackList", "subtractCount(), concernCount:"+concernCount);
		}
		
		public int getStatus() {
			int status = STATUS_NORMAL;
			// The limits are inclusive, and the count never goes past them, so only exactly 3 or
			// -3 change the status.
			if (concernCount >= UPPER_LIMIT) {
				status = STATUS_WHITE;
			} else if (concernCount <= LOWER_LIMIT) {
				status = STATUS_BLACK;
			}
			return status;
		}
		
		@Override
		public String toString() {
			return "concernCount:"+concernCount;
		}
		
	}
	
	

}
