// Stand-in helper for the AMap SDK stand-ins (not an AMap class): the road cameras and limits of amap/facilities.tsv, written from this project's callers.
package com.amap.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One road facility: a camera or a speed-limit point. */
public final class Facility {
	public final int broadcastType;
	/** 0 for a speed camera (its limit applies), 1 for other cameras. */
	public final int cameraType;
	public final String label;
	public final int limitKmh;
	public final double[] point;

	private static List<Facility> all;

	private Facility(String[] row) {
		broadcastType = Integer.parseInt(row[0].trim());
		cameraType = Integer.parseInt(row[1].trim());
		label = row[2];
		limitKmh = Integer.parseInt(row[3].trim());
		point = new double[]{Double.parseDouble(row[4]), Double.parseDouble(row[5])};
	}

	public static synchronized List<Facility> all() {
		if (all == null) {
			List<Facility> list = new ArrayList<Facility>();
			for (String[] row : StandInData.facilities()) list.add(new Facility(row));
			all = Collections.unmodifiableList(list);
		}
		return all;
	}

	/** The spoken notice for this facility at the given distance in metres. */
	public String notice(int distance) {
		String text = "前方" + (distance >= 50 ? (distance / 50 * 50) + "米" : "") + "有" + label;
		return limitKmh > 0 ? text + "，限速" + limitKmh + "公里" : text;
	}
}
