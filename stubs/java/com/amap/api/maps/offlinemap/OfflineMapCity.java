// Stand-in for the AMap map SDK class of this name, written from this project's callers.
package com.amap.api.maps.offlinemap;

/**
 * A city's offline package. State codes: 0 downloading, 1 unzipping, 2 waiting, 3 paused,
 * 4 done, 5 stopped, 6 not downloaded, -1 error.
 */
public class OfflineMapCity {
	private final String city;
	private final long size;
	private volatile int state = OfflineMapManager.STATE_NONE;
	private volatile int completeCode;

	OfflineMapCity(String city, long size) {
		this.city = city;
		this.size = size;
	}

	public String getCity() {
		return city;
	}

	public int getState() {
		return state;
	}

	/** Bytes. */
	public long getSize() {
		return size;
	}

	/** Percent downloaded. */
	public int getcompleteCode() {
		return completeCode;
	}

	/** The package's name on the (absent) map server. */
	public String getUrl() {
		return "offlinemap/" + city + ".zip";
	}

	void set(int state, int completeCode) {
		this.state = state;
		this.completeCode = completeCode;
	}
}
