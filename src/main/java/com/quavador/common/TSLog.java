package com.quavador.common;

import java.util.ArrayList;
import java.util.Iterator;

public class TSLog {
	static final String TAG = TSLog.class.getName();

	static private ArrayList<TimestampEntry> tslist = new ArrayList<TimestampEntry>();

	public static void addTs(String name) {
		TimestampEntry te = new TimestampEntry(name, System.currentTimeMillis());
		tslist.add(te);
	}

	/**
	 * Each line is name, ms since the first entry, and absolute ms. Example: entries at 1000 and
	 * 1250 give offsets 0 and 250.
	 */
	public static StringBuffer outPutAll() {
		Iterator<TimestampEntry> i = tslist.iterator();
		StringBuffer tsBuff = new StringBuffer();
		boolean isFirstTs = true;
		long tf0 = 0;
		while (i.hasNext()) {
			TimestampEntry te = i.next();
			String tn = te.getName();
			Long tt = te.getTime();
			if (isFirstTs) {
				tf0 = tt;
				isFirstTs = false;
			}
			tsBuff.append("<" + tn + ">,\t" + (tt - tf0) + ",\t" + tt + "\n");
		}
		// Clearing means each call reports only entries added since the previous call.
		tslist.clear();
		return tsBuff;
	}

}
