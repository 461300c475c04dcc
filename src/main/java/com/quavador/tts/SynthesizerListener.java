package com.quavador.tts;

import com.quavador.AIError;

/**
 * <p>
 * 文字合成监听接口，负责回传语音合成过程中的各种事件。
 * </p>
 *
 */
public interface SynthesizerListener {

    /**
     * aiengine开始初始化。
     * @param status 初始化的状态码。
     */
    void onInit(int status);
    
    /**
     * 开始播放回调。
     */
    void onSpeakReady();
    
    /**
     * 播放进度回调。
     * @param begin 发音“在合成文本”中的起始下标。
     * @param end 发音“在合成文本中”结束下标。
     */
    void onSpeakProgress(int begin, int end, boolean isRefText);
    
    /**
     * 合成和播放结束回调。
     */
    void onCompleted();
    
    /**
     * 合成或播放停止回调。
     */
    void onStopped();
    
    /**
     * 合成赋码进度回调。
     * @param begin 发音“在合成文本中”起始下标。
     * @param end 发音“在合成文本中”结束下标。
     * @param percent 发音赋码百分比。
     */
    void onBufferProgress(int begin, int end, int percent, String info);
    
    /**
     * 合成错误回调。
     */
    void onError(AIError error);// 合成发生异常时回调
}
