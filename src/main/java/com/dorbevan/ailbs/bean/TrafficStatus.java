/*
 * Records one traffic condition with a length and the ordered road segments it covers, merging
 * consecutive segments of the same road as they are added.
 */
package com.dorbevan.ailbs.bean;

import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;

import java.util.ArrayList;
import java.util.List;

public class TrafficStatus {
	private Status status;
	private int length;
	private List<RoadSegment> segments;

	public void setStatus(Status status) {
		this.status = status;
	}

	public void setLength(int len) {
		this.length = len;
	}

	public Status getStatus() {
		return status;
	}

	public int getLength() {
		return length;
	}
	
	public List<RoadSegment> getSegments() {
		return segments;
	}
	
	public void addSegment(RoadSegment seg) {
		// The list stays null until the first segment arrives, so getSegments can return null.
		if (segments == null) segments = new ArrayList<>();
		
		//这里将连续通道的相同道路名进行合并
		AILog.d("maptrix", "road name = " + seg.getName() + ", len=" + seg.getLength() + ", road status=" + getStatus());
		// A match lengthens the stored last segment and drops seg; names equal to 无名道路 never
		// merge, and two null names do. Example: A 100 then A 50 gives one A of 150, and B 30 then
		// adds a second entry.
		if (segments.size() > 0) {
			RoadSegment lastSeg = segments.get(segments.size() - 1);
			if (lastSeg != null && TextUtils.equals(seg.getName(), lastSeg.getName()) && !TextUtils.equals(seg.getName(), "无名道路")) {
				lastSeg.setLength(lastSeg.getLength() + seg.getLength());
				return;
			}
		}
		segments.add(seg);
	}
	

	public enum Status {
		UNKNOWN, GOOD, SLOW, BAD, WORST
	}
}
