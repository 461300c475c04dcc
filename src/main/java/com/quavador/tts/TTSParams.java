package com.quavador.tts;

import android.media.AudioManager;

import com.quavador.speech.SpeechParams;

/**
 * <p>
 * TTS 参数的抽象基类。
 * </p>
 *
 */
public abstract class TTSParams extends SpeechParams implements Cloneable {

    private int streamType = AudioManager.STREAM_MUSIC;

    public TTSParams() {
        // Synthesis parameters start with the recorder switched off.
        setUseRecorder(false);
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public int getStreamType() {
        return streamType;
    }

    /**
     * <p>
     * 克隆一个参数的实例。
     * </p>
     *
     * @return 返回参数的实例。
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Delegates to the superclass clone; streamType is an int, so the copy holds its own
        // value.
        return super.clone();
    }

    /**
     * <p>
     * 设置tts的文本。
     * </p>
     *
     * @param refText
     */
    abstract public void setRefText(String refText);

    /**
     * <p>
     * 返回合成语音的文字内容。
     * </p>
     *
     * @return 合成文字.
     */
    abstract public String getRefText();

    /**
     * 控制AiTTS是否播音。
     *
     * @return 是否播音
     */
    public abstract boolean isRealBack();
}
