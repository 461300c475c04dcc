/*
 * Request for traffic on a named road, sent to the server with type ROAD along with the current
 * speed.
 */
package com.dorbevan.carrobot.traffic.bean;

import com.dorbevan.aibase.common.AILog;

import org.json.JSONException;
import org.json.JSONObject;

public class RoadTrafficInfo extends BaseTrafficInfo {
	private String roadName;
	private float speed;

	public RoadTrafficInfo(String roadName, float speed) {
		super(SearchType.ROAD);
		this.roadName = roadName;
		this.speed = speed;
	}

	@Override
	public JSONObject toJson(){
		JSONObject json = super.toJson();
		try {
			// String.valueOf sends a null road name as the text "null".
			json.put("roadName", String.valueOf(roadName));
			json.put("speed", String.valueOf(speed));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AILog.d("BaseTrafficInfo","json:" + json.toString());
		return json;
	}

}
