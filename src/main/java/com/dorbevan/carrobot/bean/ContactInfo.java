/*
 * Models one phone contact that callers build up piece by piece: id, display name from BaseInfo,
 * normalized name tokens, pinyin, photo URI and an ordered list of PhoneInfo entries. toJson turns
 * the contact and each PhoneInfo into a JSONObject with name, pinyin, phone_info and name_norm
 * entries, while toString gives a readable dump. PhoneInfo cleans a number in setNumber, looks up
 * a carrier label from its first three digits in updateLocation, and labels a number as mobile or
 * landline by regular expression in classifyNumType.
 */
package com.dorbevan.carrobot.bean;

import android.text.TextUtils;

import com.dorbevan.ailbs.bean.BaseInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactInfo extends BaseInfo {
	private long contactId;
	private String photoThumbUri;
	private String[] nameNorm;
	/**
	 * Final and created with the object, so getPhoneInfos never returns null; it hands out this
	 * same list, kept in the order addPhoneInfo was called.
	 */
	private final List<PhoneInfo> phoneInfos = new ArrayList<>();
	private String[] namePinyin;

	public String[] getNameNorm() {
		return nameNorm;
	}

	public void setNameNorm(String[] nameNorm) {
		this.nameNorm = nameNorm;
	}

	/**
	 * 获取联系人电话列表
	 */
	public List<PhoneInfo> getPhoneInfos() {
		return phoneInfos;
	}

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public String getPhotoThumbUri() {
		return photoThumbUri;
	}

	public void setPhotoThumbUri(String photoUri) {
		this.photoThumbUri = photoUri;
	}

	public void addPhoneInfo(PhoneInfo phoneInfo) {
		phoneInfos.add(phoneInfo);
	}

	/**
	 * Returns the first PhoneInfo added, or null when none has been added.
	 */
	public PhoneInfo getTopPhoneInfo() {
		return (phoneInfos != null && phoneInfos.size() > 0) ? phoneInfos.get(0)
				: null;
	}

	public String[] getPinyin() {
		return namePinyin;
	}

	public void setPinyin(String[] pinyin) {
		namePinyin = pinyin;
	}

	@Override
	public String toString() {
		StringBuilder sbPhoneInfo = new StringBuilder();
		for(int i=0;i<phoneInfos.size();i++){
			sbPhoneInfo.append("[");
			sbPhoneInfo.append(phoneInfos.get(i).toString());
			sbPhoneInfo.append("]\t");
		}
		
		// Pinyin entries each end with a comma inside brackets, e.g. [zhang,san,]; nameNorm tokens
		// below are joined with no separator, so {"zhang","san"} prints as zhangsan.
		StringBuilder sbPinyin = new StringBuilder();
		if(getPinyin()!=null){
			sbPinyin.append("[");
			for(int i=0;i<getPinyin().length;i++){
				sbPinyin.append(getPinyin()[i]);
				sbPinyin.append(",");
			}
			sbPinyin.append("]");
		}
		
		StringBuilder sbNameNorm = new StringBuilder();
		if(nameNorm!=null){
			for(int i=0;i<nameNorm.length;i++){
				sbNameNorm.append(nameNorm[i]);
			}
		}
		
		return "{contactId: " + String.valueOf(contactId) +" ,name: "+getName() +
				" ,nameNorm: " + sbNameNorm.toString()+ " ,pinyin: "+ sbPinyin.toString()+
				" ,photoThumbUri: "+ photoThumbUri +" ,phoneInfo: " + sbPhoneInfo.toString() +" }";
	}
	
	/**
	 * A null pinyin or nameNorm array yields an empty JSON array rather than a missing key.
	 */
	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("name", this.getName());
		JSONArray pinyinArray = new JSONArray();
		if(getPinyin()!=null){
			for (String pinyin : getPinyin()) {
				pinyinArray.put(pinyin);
			}
		}
		object.put("pinyin", pinyinArray);
		
		JSONArray phoneArray = new JSONArray();
		for (PhoneInfo phoneInfo : phoneInfos) {
			phoneArray.put(phoneInfo.toJson());
		}
		object.put("phone_info", phoneArray);
		
		JSONArray nameNormArray = new JSONArray();
		if(this.nameNorm!=null){
			for (String name : this.nameNorm) {
				// Drops the filler tokens 电话, 号码 and 号 ("phone", "number") from name_norm, so
				// ["zhang","电话"] becomes ["zhang"].
				if(!TextUtils.equals(name,"电话") && !TextUtils.equals(name,"号码") && !TextUtils.equals(name,"号")){
					nameNormArray.put(name);
				}
			}
		}
		object.put("name_norm", nameNormArray);
		return object;
	}

	/**
	 * Does nothing; a contact cannot be rebuilt from JSON through this method.
	 */
	@Override
	public void fromJson(String json) {
	}

	public static class PhoneInfo {
		/**
		 * Maps a number's first three digits to a carrier label; a prefix not listed here makes
		 * updateLocation set operator to null.
		 */
		static final Map<String, String> OPERATOR_BY_PREFIX = new HashMap<String, String>() {
			{
				put("130", "联通");
				put("131", "联通");
				put("132", "联通");
				put("133", "电信");
				put("134", "电信");
				put("134", "移动");
				put("135", "移动");
				put("136", "移动");
				put("137", "移动");
				put("138", "移动");
				put("139", "移动");
				put("145", "联通");
				put("147", "移动");
				put("150", "移动");
				put("151", "移动");
				put("152", "移动");
				put("153", "电信");
				put("155", "联通");
				put("156", "联通");
				put("157", "移动");
				put("158", "移动");
				put("159", "移动");
				put("180", "电信");
				put("181", "电信");
				put("182", "移动");
				put("183", "移动");
				put("185", "联通");
				put("186", "联通");
				put("187", "移动");
				put("188", "移动");
				put("189", "电信");
			}
		};

		/**
		 * A 1, then one character from the class (which also contains the comma), then nine
		 * digits, e.g. 13800000000.
		 */
		private final String MOBILE_REGEX = "[1]{1}[3,4,5,7,8]{1}[0-9]{9}";
		/**
		 * An optional leading 0, two or three more digits, then seven or eight digits, e.g.
		 * 01012345678.
		 */
		private final String LANDLINE_REGEX = "[0]{0,1}[0-9]{2,3}[0-9]{7,8}";

		private Pattern mobilePattern = Pattern.compile(MOBILE_REGEX);
		private Pattern landlinePattern = Pattern.compile(LANDLINE_REGEX);

		private String number = "";
		private String name = "";
		private String callerLoc = "";
		private String operator = "";
		private String numType = "";
		private String numFlag = "";

		/**
		 * Deletes a leading +86 and each character the bracket class matches, so "+8613800000000"
		 * becomes "13800000000"; null or empty input is returned as is.
		 */
		public static String normalizeNumber(String number) {
			return (TextUtils.isEmpty(number)) ? number : number.replaceAll(
					"(^(\\+86)|[\\(\\)-[\\s]])", "");
		}

		public String getNumber() {
			return number;
		}

		public void setNumber(String number) {
			this.number = normalizeNumber(number);
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getCallerLoc() {
			return callerLoc;
		}

		public void setCallerLoc(String callerLoc) {
			this.callerLoc = callerLoc;
		}

		public String getOperator() {
			return operator;
		}
		
		public void setNumType(String numType) {
			this.numType = numType;
		}		
		
		public void setNumFlag(String numFlag) {
			this.numFlag = numFlag;
		}

		public void setOperator(String operator) {
			this.operator = operator;
		}

		/**
		 * An empty callerLoc keeps the earlier value. number must hold at least three characters,
		 * otherwise substring throws StringIndexOutOfBoundsException.
		 */
		public void updateLocation(String callerLoc) {
			if (!TextUtils.isEmpty(callerLoc)) {
				this.callerLoc = callerLoc;
			}
			operator = OPERATOR_BY_PREFIX.get(number.substring(0, 3));
		}

		/**
		 * Classifies the phone argument, not the stored number. find() accepts a match anywhere
		 * inside phone, and mobile is tested first, so text matching both patterns gets 手机
		 * (mobile); landline gives 座机, empty phone gives 未知 (unknown), and text matching neither
		 * leaves numType as it was.
		 */
		public void classifyNumType(int id, String phone) {
			if (TextUtils.isEmpty(phone)) {
				numType = "未知";
				return;
			}
			Matcher mobileMatcher = mobilePattern.matcher(phone);
			Matcher landlineMatcher = landlinePattern.matcher(phone);
			if (mobileMatcher.find()) {
				numType = "手机";
			} else if (landlineMatcher.find()) {
				numType = "座机";
			}

		}

		@Override
		public String toString() {
			return "number: " + number + " callerloc: " + callerLoc
					+ " operator: " + operator + " num_type: " + numType
					+ " num_flag: " + numFlag;
		}


		/**
		 * Keys differ from the field names: number goes out as num and callerLoc as callerloc.
		 */
		public JSONObject toJson() throws JSONException {
			JSONObject object = new JSONObject();
			object.put("num", this.number);
			object.put("callerloc", this.callerLoc);
			object.put("operator", this.operator);
			object.put("num_type", this.numType);
			object.put("num_flag", this.numFlag);
			return object;
		}
	}
}
