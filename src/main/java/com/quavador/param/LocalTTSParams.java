/*
 * Holds settings for on-device speech synthesis with type "native", core type "cn.sent.syn" and
 * speed 1.0. Setters store rate, margins, volume, text and a real-time flag in fields, and
 * setTTSLanguage swaps the core type. toJSON copies all six values into the inherited reqJson
 * before delegating to the parent. getAudioType always reports "wav", whatever the parent holds.
 */
package com.quavador.param;

import com.quavador.common.AIConstant;
import com.quavador.common.JSONUtil;
import com.quavador.tts.TTSParams;

import org.json.JSONObject;

/**
 * 本地合成配制参数类，配置的是链接本地的合成参数
 */

public class LocalTTSParams extends TTSParams {

	public static final String WAV_TYPE = "wav";
	public static final float NORMAL_SPEED =1.0F;
	public static final String TAG = "LocalTTSParams";
	private static final String KEY_SPEECH_RATE = "speechRate";
	private static final String KEY_LEFT_MARGIN	= "leftMargin";
	private static final String KEY_RIGHT_MARGIN	= "rightMargin";
	private static final String KEY_REALBACK		= "realBack";
	private static final String KEY_SPEECH_VOLUME = "speechVolume";

	private float speechRate;  
	private String refText;
	/**
	 * Defaults differ from the cloud class: both margins are 20 and volume is 100. realBack starts
	 * at 0, which isRealBack reads as real-time output on.
	 */
	private int rightMargin = 20;
	private int leftMargin = 20;
	private int realBack = 0;
	private int speechVolume = 100;

	public LocalTTSParams() {
		setType("native");
		setCoreType("cn.sent.syn");
		setSpeechRate(NORMAL_SPEED);
		setTag(TAG);
	}

	public float getSpeechRate() {
		return speechRate;
	}

	/**
	 * 设置是否关闭实时合成，0为打开（默认），其他值为关闭
	 */
	public void setRealBack(int realBack) {
		this.realBack = realBack;
	}

	@Override
	public boolean isRealBack() {
		// Only 0 means real-time; any other value, such as 1 or -1, turns it off. toJSON still
		// sends the raw number under "realBack".
		return realBack == 0; 
	}

	/**
	 * 设置合成音频的语速，默认为1
	 * @param speedRate 语速
	 */
	public void setSpeechRate(float speedRate) {
		this.speechRate = speedRate;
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
	 * 设置合成的语言 0：中文 1 ：英文，其他值按中文处理
	 * @param ttsLanguageType 合成的语言
	 */
	public void setTTSLanguage(int ttsLanguageType) {
		// Unknown codes fall back to "cn.sent.syn", the same core type as AIConstant.CN_TTS.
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
	public String getAudioType() {
		// The fixed return ignores any audio type stored through the parent, so setAudioType has
		// no effect on what this getter reports.
		return WAV_TYPE;
	}

	@Override
	public JSONObject toJSON() {

		// Values are read at call time, so setters must run before toJSON for their values to be
		// sent.
		JSONUtil.putQuietly(reqJson, KEY_SPEECH_RATE, speechRate);
		JSONUtil.putQuietly(reqJson, "refText", refText);
		JSONUtil.putQuietly(reqJson, KEY_LEFT_MARGIN, leftMargin);
		JSONUtil.putQuietly(reqJson, KEY_RIGHT_MARGIN, rightMargin );
		JSONUtil.putQuietly(reqJson, KEY_REALBACK, realBack);
		JSONUtil.putQuietly(reqJson, KEY_SPEECH_VOLUME, speechVolume);
		return super.toJSON();
	}
}
