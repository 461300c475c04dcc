package com.quavador.speech;

import com.quavador.AIError;
import com.quavador.AIResult;

import java.util.Map;

/**
 * 录音监听器。
 * <p>
 * 该类是一个回调接口，用于接收引擎初始化、录音过程、结果与错误等回调。
 * </p>
 */

public interface SpeechListener {

    /**
     * 引擎初始化完毕。
     *
     * @param status 错误码 0表示初始化成功，其他表示失败
     */
    void onInit(int status);

    /**
     * 引擎录音前的准备完毕。
     */
    void onReadyForSpeech();

    /**
     * 检测到用户开始说话。
     */
    void onBeginningOfSpeech();

    /**
     * 检测到用户说话音量的变化。
     *
     * @param rmsdB 音量
     */
    void onRmsChanged(float rmsdB);

    /**
     * 检测到用户已经停止说话。
     */
    void onEndOfSpeech();

    /**
     * 录音数据回调。
     *
     * @param dataBuffer 录音音频流
     */
    void onBufferReceived(byte[] dataBuffer);

    /**
     * 引擎录音结束。
     */
    void onRecorderStopped();

    /**
     * 录音机释放完毕回调
     */
    @Deprecated
    void onRecorderReleased();

    /**
     * 引擎返回识别结果。
     *
     * @param result 结果对象
     */
    void onResults(AIResult result);

    /**
     * 引擎发生的错误回调。
     *
     * @param error 错误
     */
    void onError(AIError error);

    /**
     * 得到引擎内部事件。
     *
     * @param eventType 事件类型
     * @param params    事件参数
     */
    void onEvent(int eventType, Map params);

}
