/*
 * Records named timestamps in a static list shared process-wide. outPutAll then formats each entry
 * relative to the first one and empties the list, so every report covers only what was added since
 * the previous call.
 */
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
	 * Each line holds the name, the offset from the first entry, and the absolute time. Entries at
	 * 1000 and 1250 print offsets 0 and 250. The list is cleared after formatting.
	 */
	public static StringBuffer outPutAll() {
		Iterator<TimestampEntry> i = tslist.iterator();
		StringBuffer tsBuff = new StringBuffer();
		boolean isFirstTs = true;
		long firstTime = 0;
		while (i.hasNext()) {
			TimestampEntry te = i.next();
			String name = te.getName();
			Long time = te.getTime();
			if (isFirstTs) {
				firstTime = time;
				isFirstTs = false;
			}
			tsBuff.append("<" + name + ">,\t" + (time - firstTime) + ",\t" + time + "\n");
		}
		tslist.clear();
		return tsBuff;
	}

}
