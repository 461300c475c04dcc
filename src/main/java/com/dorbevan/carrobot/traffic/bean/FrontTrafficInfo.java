/*
 * Request for traffic ahead, sent to the server with type AHEAD. It adds the heading and speed to
 * the base fields as strings.
 */
package com.dorbevan.carrobot.traffic.bean;

import com.dorbevan.aibase.common.AILog;

import org.json.JSONException;
import org.json.JSONObject;

public class FrontTrafficInfo extends BaseTrafficInfo {

	private float direction;
	private float speed;
	
	public FrontTrafficInfo(float direction, float speed) {
		super(SearchType.FRONT);
		this.direction = direction;
		this.speed = speed;
	}

	@Override
	public JSONObject toJson(){
		JSONObject json = super.toJson();
		try {
			json.put("direction", String.valueOf(direction));
			json.put("speed", String.valueOf(speed));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    AILog.d("BaseTrafficInfo","json:" + json.toString());
		return json;
	}
}
