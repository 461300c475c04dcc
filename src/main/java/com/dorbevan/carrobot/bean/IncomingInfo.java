/*
 * Holds an incoming call's id and number. Two instances are equal when they are the same object,
 * or both have the same id and numbers that TextUtils.equals matches, with two null numbers
 * counting as a match. toJson returns null and fromJson does nothing.
 */
package com.dorbevan.carrobot.bean;

import android.text.TextUtils;

import com.dorbevan.ailbs.bean.BaseInfo;

import org.json.JSONObject;

public class IncomingInfo extends BaseInfo {
	private int id;
	private String number;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	@Override
	public String toString() {
		return "IncomingInfo [id=" + id + ", number=" + number + "]";
	}
	@Override
	public void fromJson(String json) {
	}
	@Override
	public JSONObject toJson() {
		return null;
	}
	@Override
	public boolean equals(Object o) {
		return (this != o
				&& (o == null 
				|| !(o instanceof IncomingInfo)
				|| ((IncomingInfo)o).id != id
				|| !TextUtils.equals(number, ((IncomingInfo)o).number))
			)?false:true;
	}
	
	
}
