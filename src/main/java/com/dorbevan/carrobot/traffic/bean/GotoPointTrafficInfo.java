/*
 * Request for traffic on the way to a destination. TrafficQuery answers it with a local route
 * search to getDestination, but toJson still runs when the info is logged.
 */
package com.dorbevan.carrobot.traffic.bean;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.ailbs.bean.PoiInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class GotoPointTrafficInfo extends BaseTrafficInfo {
	private PoiInfo destination;

	public GotoPointTrafficInfo(PoiInfo destination) {
		super(SearchType.GOTOPOINT);
		this.destination = destination;
	}

	@Override
	public JSONObject toJson(){
		JSONObject json = super.toJson();
		try {
			// The destination must be non-null. Otherwise a NullPointerException escapes, since
			// only JSONException is caught.
			json.put("destLat", String.valueOf(destination.getLatitude()));
			json.put("destLong", String.valueOf(destination.getLongitude()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AILog.d("BaseTrafficInfo","json:" + json.toString());
		return json;
	}

	public PoiInfo getDestination() {
		return destination;
	}
}
