/*
 * Holds settings for a speech synthesis request served remotely. The constructor fixes mp3 audio,
 * type "cloud", core type "cn.sent.syn" and raw compression. Setters adjust rate, silence margins,
 * volume and text, and setTTSLanguage swaps the core type. toJSON copies the current field values
 * into the inherited reqJson and then hands over to the parent's toJSON, so a setter only reaches
 * the request if it runs before toJSON.
 */
package com.quavador.param;

import com.quavador.common.AIConstant;
import com.quavador.common.JSONUtil;
import com.quavador.tts.TTSParams;

import org.json.JSONObject;

/**
 * 云端合成配制参数类，配置的是链接云端的合成参数
 * 
 */
public class CloudTTSParams extends TTSParams {
	public final static String RAW					= "raw";
	
	public final static String TTS_AUDIO_TYPE		= "mp3";
	
	public static final String TAG					= "CloudTTSParams";
	private static final String KEY_SPEECH_RATE		= "speechRate";
	private static final String KEY_LEFT_MARGIN		= "leftMargin";
	private static final String KEY_RIGHT_MARGIN	= "rightMargin";
	private static final String KEY_SPEECH_VOLUME	= "speechVolume";
	
	
	/**
	 * Defaults are rate 1, both margins 5 and volume 90; refText starts as null until setRefText
	 * is called.
	 */
	private float speechRate  = 1F;  
	private String refText;
	private int rightMargin = 5;
	private int leftMargin  = 5;
	private int speechVolume = 90;

	public CloudTTSParams() {
		setAudioType(TTS_AUDIO_TYPE);
		setType("cloud");
		setCoreType("cn.sent.syn");
		setCompress(RAW);
		setTag(TAG);
	}

	public float getSpeechRate() {
		return speechRate;
	}

	public void setSpeechRate(float speedRate) {
		this.speechRate = speedRate;
	}
	
	/**
	 * 设置合成音频开头静音的长度
	 * @param leftMargin
	 */
	public void setLeftMargin(int leftMargin) {
		this.leftMargin = leftMargin;
	}
	
	/**
	 * 设置合成音频结尾静音的长度
	 * @param rightMargin
	 */
	public void setRightMargin(int rightMargin) {
		this.rightMargin = rightMargin;
	}

	public int getRightMargin() {
		return rightMargin;
	}

	public int getLeftMargin() {
		return leftMargin;
	}
	
	/**
	 * 设置合成音量
	 * @param speechVolume 合成音量
	 */
	public void setSpeechVolume(int speechVolume) {
		this.speechVolume = speechVolume;
	}

	public int getSpeechVolume() {
		return speechVolume;
	}
	
	@Override
	public String getRefText() {
		return refText;
	}

	@Override
	public void setRefText(String refText) {
		this.refText = refText;
		
	}

	/**
	 * 设置合成的语言 0：中文 1 ：英文，其他值按中文处理
	 * @param ttsLanguageType 合成的语言
	 */
	public void setTTSLanguage(int ttsLanguageType) {
		// Any code other than AIConstant.EN_TTS selects "cn.sent.syn". An unknown value such as 7
		// therefore falls back to Chinese instead of failing.
		switch (ttsLanguageType) {
		case AIConstant.CN_TTS:
			setCoreType("cn.sent.syn");
			break;
		case AIConstant.EN_TTS:
			setCoreType("en.syn");
			break;
		default:
			setCoreType("cn.sent.syn");
			break;
		}
	}

	@Override
	public boolean isRealBack() {
		// 网络合成不支持实时返回
		return false;
	}

	@Override
	public void setVersion(String version) {
		super.setVersion(version);
	}
	
	@Override
	public String getAudioType() {
		return super.getAudioType();
	}

	@Override
	public JSONObject toJSON() {

		// The five keys are written from the fields on every call, so the values sent are those
		// current at the moment toJSON runs.
		JSONUtil.putQuietly(reqJson, KEY_SPEECH_RATE, speechRate);
		JSONUtil.putQuietly(reqJson, "refText", refText);
		JSONUtil.putQuietly(reqJson, KEY_LEFT_MARGIN, leftMargin);
		JSONUtil.putQuietly(reqJson, KEY_RIGHT_MARGIN, rightMargin );
		JSONUtil.putQuietly(reqJson, KEY_SPEECH_VOLUME, speechVolume);
		return super.toJSON();
	}
	
		
}
