// Stand-in for the AMap navigation SDK class of this name, written from this project's callers.
package com.amap.api.navi.model;

/** Traffic on a stretch of the path: 0 unknown, 1 smooth, 2 slow, 3 jammed, 4 blocked. */
public class AMapTrafficStatus {
	private final int length;
	private final int status;

	public AMapTrafficStatus(int length, int status) {
		this.length = length;
		this.status = status;
	}

	public int getLength() {
		return length;
	}

	public int getStatus() {
		return status;
	}
}
