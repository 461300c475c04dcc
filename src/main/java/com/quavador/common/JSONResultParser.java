/*
 * Parses one JSON result string into fields that the getters expose. Top-level ids come first,
 * then the optional "result" object, then its optional "post" block. Parsing happens entirely in
 * the constructor. A JSONException stops parsing, and any fields not yet reached keep their
 * initial defaults.
 */
package com.quavador.common;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONResultParser {

	JSONObject jso;  // JSON对象
	
	String rec = null; // 识别结果（去除空格）
	String var = null;

	String rawRec = null; // 原始识别结果
	String version = "";
	String asr_version = "";
	String userId = "";
	String applicationId = "";
	String sessionId = "";
	String recordId = "";
	String audioUrl = "";
	String error = "";
	String info = "";
	String sex = null;
	String emotion = null;
	

	JSONObject semJso = null;
	String input = null;
		
	String pinyin = ""; // 拼音
	String[] nbestRec = null; // N-best识别结果
	JSONArray nbestSem = null; // N-best语义结果
	JSONObject resultJso=null;
	JSONObject semantics =null;
	
	
	double conf = -1;
	double rtf = -1;
	double[] nbestconf = null;
	int wavtime = -1;
	int systime = -1;
	int errId = -1;
	/**
	 * This defaults to 1, and the value inside "result" overrides the top-level one.
	 */
	int eof = 1;
	int forceout = 0;
	int vite_vad = 0;

	// 对Server传回的JSON字符串进行解析
	public JSONResultParser(String decodeResultString) {
		try {

			// Invalid JSON leaves jso null and every field at its default, with the exception only
			// printed.
			jso = new JSONObject(decodeResultString);
			version = jso.optString("version");
			applicationId = jso.optString("applicationId");
			userId = jso.optString("userId");
			sessionId = jso.optString("sessionId");
			recordId = jso.optString("recordId");
			audioUrl = jso.optString("audioUrl");
			eof = jso.optInt("eof",1);	

			if (jso.has("result")) {
				// A "result" value that is not an object throws here, so every result field keeps
				// its default.
				resultJso = jso.getJSONObject("result");
				//第一层解析
				if (resultJso != null) {
					if (resultJso.has("rec")) {
						rawRec = resultJso.optString("rec", null);
						if(rawRec != null)
							rec = rawRec.replaceAll(" ", "");
					}
					pinyin = resultJso.optString("pinyin");
					if (resultJso.has("var")) {
						var = resultJso.optString("var");
					}
					if (resultJso.has("eof")) {
						eof = resultJso.optInt("eof",1);
					}
					// n-best
					JSONArray nbest = resultJso.optJSONArray("nbest");
					if ((nbest != null) && (nbest.length() > 0)) {
						nbestRec = new String[nbest.length()];
						for (int i = 0; i < nbest.length(); i++) {
							nbestRec[i] = nbest.getString(i);
						}
					}
					JSONArray nbestConf = resultJso.optJSONArray("nbest_conf");
					if ((nbestConf != null) && (nbestConf.length() > 0)) {
						nbestconf = new double[nbestConf.length()];
						for (int i = 0; i < nbestConf.length(); i++) {
							nbestconf[i] = nbestConf.getDouble(i);
						}
					}
					// Once "result" exists, missing numbers fall back to the optX defaults instead
					// of the field initialisers. conf becomes -1, the ints become 0, and RTF
					// becomes NaN, so wavtime and systime read -1 only when there is no "result"
					// at all.
					conf = resultJso.optDouble("conf", -1.0);
					asr_version = resultJso.optString("version");
					systime = resultJso.optInt("systime");
					wavtime = resultJso.optInt("wavtime");
					forceout = resultJso.optInt("forceout");
					rtf = resultJso.optDouble("RTF");
					vite_vad = resultJso.optInt("vite_vad");
					
					//解析post字段
					JSONObject postjso = resultJso.optJSONObject("post");
					if(postjso != null){
						nbestSem = postjso.optJSONArray("nbest_sem");
						semJso = postjso.optJSONObject("sem");
						emotion = postjso.optString("emotion", null);
						sex = postjso.optString("sex", null);
					}					
					semantics = resultJso.optJSONObject("semantics");
					input = resultJso.optString("input",null);
				}				
			}			

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public JSONObject getJSON() {
		return this.jso;
	}
	
	public JSONObject getResultJSON() {
		return this.resultJso;
	}
	
	public String getRawRec(){
		return this.rawRec;
	}
	
	public String getRec() {		
		return rec;
	}
	
	public String getVar() {		
		return var;
	}

	/**
	 * Duplicates are removed and first-seen order is kept. Without an nbest list, this returns a
	 * one-element array holding rec, which may be null.
	 */
	public String[] getNBestRec() {
		return (nbestRec != null && nbestRec.length > 0) ? array_unique(nbestRec)
				: new String[] { rec };
	}

	public double getConf() {
		return conf;
	}
	
	public double[] getNbestconf() {
		return nbestconf;
	}
	
	public String getPinyin() {
		return pinyin;
	}
	
	public String getVersion() {
		return version;
	}
	
	public String getAsr_version() {
		return asr_version;
	}

	public int getEof() {
		return eof;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public String getApplicationId() {
		return applicationId;
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	public String getRecordId() {
		return recordId;
	}
	
	public int getWavtime() {
		return wavtime;
	}
	
	public int getSystime() {
		return systime;
	}
	
	public double getRtf() {
		return rtf;
	}
	
	public String getAudioUrl() {
		return audioUrl;
	}
	
	public int getErrId() {
		return errId;
	}
	
	public String getError() {
		return error;
	}
	
	public String getInfo() {
		return info;
	}
	
	public String getSex(){
		return sex;
	}
	
	public String getEmotion(){
		return emotion;
	}
	
	public JSONObject getSem(){
		return semJso;
	}
	
	public int getForceout(){
		return forceout;
	}
	
	public int getViteVad(){
		return vite_vad;
	}
	
	public JSONArray getNbestSem(){
		return nbestSem;
	}
	
	public JSONObject getSemantics(){
		return semantics;
	}
	
	public JSONObject getResult(){
		return resultJso;
	}
	
	public String getInput(){
		return input;
	}
	
	
	/**
	 * A linear contains() check per item: ["a","b","a"] gives ["a","b"].
	 */
	private static String[] array_unique(String[] a) {
		List<String> list = new LinkedList<String>();
		for (int i = 0; i < a.length; i++) {
			if (!list.contains(a[i])) {
				list.add(a[i]);
			}
		}
		return list.toArray(new String[list.size()]);
	}
	
	/**
	 * This returns "null" when parsing failed.
	 */
	public String toString() {
		return String.valueOf(this.jso);
	}

	public static void main(String[] args) {

	}
}
