/*
 * Holds shared SDK constants and a few mutable global switches. The static setters (echo, record
 * channel, logging) write through to fields on QuavaDorSDK and Log, so they change behaviour
 * across the whole SDK rather than for one object.
 */
package com.quavador.common;

import android.media.AudioFormat;

import com.quavador.QuavaDorSDK;

public class AIConstant {
	/**
	 * 喚醒結果模式：模式1
	 */
	public static final int WAKEUP_RET_MODE_1 = 1;
	
	/**
	 * 喚醒結果模式：模式2
	 */
	public static final int WAKEUP_RET_MODE_2 = 2;
	/**
	 * 以json作为返回信令的消息类型
	 */
	public static int AIENGINE_MESSAGE_TYPE_JSON = 1;
	
	/**
	 * 以二进制作为返回信令的消息类型
	 */
	public static int AIENGINE_MESSAGE_TYPE_BIN = 2;
	
	/**
	 * 语音引擎库版本号
	 */
	public static final String SDK_VERSION = "1.9.6.0.2";
	

	public final static String APK_NICK_NAME ="quavador_aiservice.imy";
	public static final String SV_FOLDER = "quavador_sv";
	/**
	 * These are the real-time result modes: off, per frame, or driven by voice activity detection.
	 */
	public static final int RT_MODE_OFF=0;
	
	public static final int RT_MODE_FRAME=1;
	
	public static final int RT_MODE_VAD=2;

	
	/**
	 * The N-best count defaults to 1, and 10 is the largest allowed value.
	 */
	public static final int DEFAULT_NBEST_VALUE=1;//默认是1
	
	public static final int MAX_NBEST_VALUE=10;
		
	/**
	 * 语音识别悬浮框暗色主题
	 */
	public static final int STYLE_DARK = 0;
	
	/**
	 * 语音识别悬浮框亮色主题
	 */
	public static final int STYLE_LIGHT = 1;
	
	/**
	 * 回声消除开关
	 */
	public static boolean ECHO_ENABLE = false;

	public static final String AISERVER_PACKAGE = "com.quavador.aiserver";

	public static final String RES_KEY_COMM = "comm";
	/**
	 * 等待语音识别返回结果的RequestCode
	 */
	public static final int VOICE_RECOGNITION_REQUEST_CODE = 1234; 
	

	static public final int CN_TTS = 0;
	static public final int EN_TTS = 1;

	static public final int OPT_SUCCESS = 0;
	static public final int OPT_FAILED = -1;

	/**
	 * This field is not final, and setRecChannel overwrites it globally.
	 */
	static public int REC_CHANNEL = 1;

	public static final int CUSTOMASR_MODE_GENERATE = 0;
	public static final int CUSTOMASR_MODE_ASR = 1;
	

	public static final float ASR_ATH = 0.6f;
	public static final float ASR_LTH = 0.4f;

	public final static String ACTION_VOICE_INPUT="com.quavador.action.voiceinput";
	
	/**
	 * Enabling echo cancellation switches the SDK to echo type 2 with stereo capture. Disabling it
	 * restores type 0 with mono capture. All three globals change together.
	 */
	public static void setEchoEnable(boolean isEnable){
		ECHO_ENABLE = isEnable;
		QuavaDorSDK.ECHO_TYPE = ECHO_ENABLE ? 2 : 0;
		QuavaDorSDK.DEFAULT_AUDIO_CHANNEL = ECHO_ENABLE ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
	}
		
	public static void setRecChannel(int ch){
		AIConstant.REC_CHANNEL = ch;
	}
	/**
	 * 开启SDK日志
	 */
	public static void openLog() {
		QuavaDorSDK.LOGCAT_DEBUGABLE = true;
		QuavaDorSDK.LOGFILE_DEBUGABLE = true;
		Log.LOGCAT_DEBUGABLE = true;
		Log.LOGFILE_DEBUGABLE = true;
	}

	/**
	 * 关闭SDK日志
	 */
	public static void closeLog() {
		QuavaDorSDK.LOGCAT_DEBUGABLE = false;
		QuavaDorSDK.LOGFILE_DEBUGABLE = false;
		Log.LOGCAT_DEBUGABLE = false;
		Log.LOGFILE_DEBUGABLE = false;
	}
}
