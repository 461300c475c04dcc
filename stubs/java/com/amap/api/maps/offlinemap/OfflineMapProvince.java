// Stand-in for the AMap map SDK class of this name, written from this project's callers.
package com.amap.api.maps.offlinemap;

import java.util.ArrayList;

/** A province (or a municipality, whose one city has its name) and its cities. */
public class OfflineMapProvince {
	private String provinceName;
	private final ArrayList<OfflineMapCity> cityList = new ArrayList<OfflineMapCity>();
	private long size;
	private int state = OfflineMapManager.STATE_NONE;
	private int completeCode;
	private String url;

	public OfflineMapProvince() {
	}

	public String getProvinceName() {
		return provinceName;
	}

	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}

	public ArrayList<OfflineMapCity> getCityList() {
		return cityList;
	}

	/** Bytes. */
	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getcompleteCode() {
		return completeCode;
	}

	public void setCompleteCode(int completeCode) {
		this.completeCode = completeCode;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
