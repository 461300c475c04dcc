/*
 * Request for traffic at a position, sent with type POSITION. It adds heading, speed and
 * destination coordinates, all as strings, to the base fields.
 */
package com.dorbevan.carrobot.traffic.bean;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.ailbs.bean.PoiInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PointTrafficInfo extends BaseTrafficInfo {

	private PoiInfo destination;
	private float direction;
	private float speed;
	
	public PointTrafficInfo(PoiInfo destination, float direction,
			float speed) {
		super(SearchType.POINT);
		this.destination = destination;
		this.direction = direction;
		this.speed = speed;
	}

	@Override
	public JSONObject toJson(){
		JSONObject json = super.toJson();
		try {
			json.put("direction", String.valueOf(direction));
			json.put("speed", String.valueOf(speed));
			// A null destination throws NullPointerException here. The JSONException catch does
			// not handle it.
			json.put("destLat", String.valueOf(destination.getLatitude()));
			json.put("destLong", String.valueOf(destination.getLongitude()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AILog.d("BaseTrafficInfo","json:" + json.toString());
		return json;
	}

}
