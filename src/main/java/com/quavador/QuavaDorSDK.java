package com.quavador;

import android.media.AudioFormat;

/**
 * SDK-wide switches. AIConstant changes them together (openLog/closeLog, setEchoEnable); the
 * engines, params and recorder read them when they are built or started.
 */
public class QuavaDorSDK {

    /** 是否输出logcat日志 */
    public static boolean LOGCAT_DEBUGABLE = false;

    /** 是否输出引擎日志文件 */
    public static boolean LOGFILE_DEBUGABLE = false;

    /** 回声消除类型，0为关闭 */
    public static int ECHO_TYPE = 0;

    /** 录音声道，回声消除时为立体声 */
    public static int DEFAULT_AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
}
