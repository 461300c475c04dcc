/*
 * Represents a chat contact by id, formatted display name, name tokens, pinyin, head-image URL and
 * uin, each set through its own setter. toJson writes the formatted name under "name" along with
 * wcId, pinyin and name_norm; fromJson does nothing.
 */
package com.dorbevan.carrobot.bean;

import com.dorbevan.ailbs.bean.BaseInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeChatContactInfo extends BaseInfo {
	/**
	 * The same value is also returned by the static getCombinationSeperator.
	 */
	public static final String COMBINATION_SEPERATOR = ",";
	private String weChatId;
	private String[] nameNorm;
	private String headImgUrl;
	private String formatName;
	private String uin;
	private String[] namePinyin;

	public String getWeChatId() {
		return weChatId;
	}

	public void setWeChatId(String weChatId) {
		this.weChatId = weChatId;
	}

	public String[] getNameNorm() {
		return nameNorm;
	}

	public void setNameNorm(String[] nameNorm) {
		this.nameNorm = nameNorm;
	}

	public String getHeadPicUrl() {
		return headImgUrl;
	}

	public void setHeadImgUrl(String headImgUrl) {
		this.headImgUrl = headImgUrl;
	}

	public static String getCombinationSeperator() {
		return COMBINATION_SEPERATOR;
	}

	public String getFormatName() {
		return formatName;
	}

	public void setFormatName(String formatName) {
		this.formatName = formatName;
	}

	public String getUin() {
		return uin;
	}

	public void setUin(String uin) {
		this.uin = uin;
	}

	public String[] getPinyin() {
		return namePinyin;
	}

	public void setPinyin(String[] pinyin) {
		namePinyin = pinyin;
	}
	
	@Override
	public void fromJson(String json) {
	}

	/**
	 * pinyin has no null check, unlike nameNorm, so setPinyin must have been given an array before
	 * toJson is called, or the loop throws NullPointerException. Unlike ContactInfo, every
	 * name_norm token is kept without filtering.
	 */
	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("name", getFormatName());
		object.put("wcId", getWeChatId());
		JSONArray pinyinArray = new JSONArray();
		for (String pinyin : getPinyin()) {
			pinyinArray.put(pinyin);
		}
		object.put("pinyin", pinyinArray);
		JSONArray nameNormArray = new JSONArray();
		if(this.nameNorm!=null){
			for (String name : this.nameNorm) {
				nameNormArray.put(name);
			}
		}
		object.put("name_norm", nameNormArray);
		return object;
	}

}
