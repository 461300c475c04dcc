/*
 * Carries one speech-input result: either recognized text (REC) or a recorded audio file path and
 * length (AUDIO), plus an eof value. No method changes a field after construction; copy and clone
 * both build a new instance with the same five fields.
 */
package com.dorbevan.carrobot.bean;

import android.text.TextUtils;

/**
 * 记录微聊语音写消息时,实时返回的信息
 */
public class WeChatAsrRealBackInfo {
	public enum Type {
		REC, AUDIO
	}
	private int eof;
	private Type type;
	private String recText;
	private String audioPath;
	private int audioLength;
	
	@Override
	public Object clone() {
		return copy();
	}

	/**
	 * The default is a REC result with eof 0 and empty text, so isEmpty returns true for it.
	 */
	public WeChatAsrRealBackInfo() {
		this(0, Type.REC, "");
	}

	public WeChatAsrRealBackInfo(int eof, Type type, String recText) {
		this(eof, type, recText, null, 0);
	}
	
	public WeChatAsrRealBackInfo(int eof, Type type, String recText,String audioPath,int audioLength) {
		this.eof = eof;
		this.type = type;
		this.recText = recText;
		this.audioPath = audioPath;
		this.audioLength = audioLength;
	}
	
	public int getEof() {
		return eof;
	}

	public String getRecText() {
		return recText;
	}
	
	public boolean isAudio() {
		return type == Type.AUDIO;
	}
	
	public int getAudioLength() {
		return audioLength;
	}

	public String getAudioPath() {
		return audioPath;
	}

	@Override
	public String toString() {
		return "eof:" + eof
			+ " ,rec:" + getRecText()
			+ (isAudio() ? " ,audioPath:" + audioPath + " ," + audioLength : "");
	}

	/**
	 * Compares all five fields; recText and audioPath also match when both are null.
	 */
	@Override
	public boolean equals(Object o) {
		return this == o 
				|| (o != null
				&& o instanceof WeChatAsrRealBackInfo
				&& this.eof == ((WeChatAsrRealBackInfo)o).eof
				&& this.type == ((WeChatAsrRealBackInfo)o).type
				&& TextUtils.equals(this.recText, ((WeChatAsrRealBackInfo)o).recText)
				&& TextUtils.equals(this.audioPath, ((WeChatAsrRealBackInfo)o).audioPath)
				&& this.audioLength == ((WeChatAsrRealBackInfo)o).audioLength);
	}
	
	public WeChatAsrRealBackInfo copy() {
		return new WeChatAsrRealBackInfo(this.eof, this.type, this.recText, this.audioPath, audioLength);
	}
	
	/**
	 * Checks only the field that matters for the type: audioPath for AUDIO, recText for REC; null
	 * or empty counts as empty.
	 */
	public boolean isEmpty() {
		return (isAudio())?TextUtils.isEmpty(audioPath):TextUtils.isEmpty(recText);
	}
}
