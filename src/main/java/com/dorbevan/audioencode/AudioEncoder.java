/*
 * Wraps a Wav2Mp3Encoder in a small state machine: IDLE, then INIT after init, then Started, then
 * Stoped. release() returns to IDLE from any state. init builds and configures the encoder, start
 * opens the output file, encode forwards PCM bytes, and stop flushes. Each step checks the current
 * state and returns false, with a warning, when it is not allowed.
 */
package com.dorbevan.audioencode;

import com.quavador.common.util.AILog;
import com.dorbevan.common.lame.Wav2Mp3Encoder;

import java.io.File;

public class AudioEncoder {
    private Wav2Mp3Encoder lameEncoder = null;
    private int bufferSize;
    /**
     * Only init, start, stop and release change this; encode ignores it.
     */
    private State state = State.IDLE;

    private enum State {
        IDLE, INIT, Started, Stoped
    }

    /**
     * 初始化编码器
     *
     * @param inputSampleRate  输入的音频采样率
     * @param outputSampleRate 输出的音频采样率
     * @param inChannelNum     输入的声音通道的数量
     */
    public boolean init(int inputSampleRate, int outputSampleRate, int inChannelNum) {
        boolean result = false;
        // A second init without a release in between returns false, so an encoder is never
        // silently replaced.
        if (state == State.IDLE) {
            lameEncoder = new Wav2Mp3Encoder();
            int encodeSize = 100;
            // This is 100 ms at 2 bytes per sample, e.g. 16000 * 2 * 100 / 1000 = 3200 bytes; the
            // channel count is not included.
            bufferSize = inputSampleRate * 2 * encodeSize / 1000;
            int bitRate = 16;
            boolean vbr = false;
            float lowPass = 1;
            float highPass = 1;
            float gain = 1;
            int quality = 7;
            lameEncoder.init(inputSampleRate, inChannelNum, outputSampleRate, bitRate,
                    quality, vbr, bufferSize, lowPass, highPass, gain);
            state = State.INIT;
            AILog.d("AudioEncoder", "init");
            result = true;
        } else {
            AILog.w("AudioEncoder", "invalid init state >>> " + state);
        }
        return result;

    }

    /**
     * 释放编码器
     */
    public void release() {
        // Can be called in any state and always resets to IDLE, even if init never ran.
        if (lameEncoder != null) {
            lameEncoder.release();
            lameEncoder = null;
            AILog.d("AudioEncoder", "release");
        }
        state = State.IDLE;
    }

    /**
     * 开启编码器
     *
     * @param savePath         encode的数据保存地址路
     * @param isRealTimeEncode 是否需要实时编码
     * @param listener         encode过程中的监听器
     */
    public boolean start(String savePath, boolean isRealTimeEncode, Wav2Mp3Encoder.EncodeListener listener) {
        boolean result = false;
        // Allowed from INIT or Stoped, so a stopped encoder can start again. From IDLE the encoder
        // is null, so this returns false without a warning.
        if (state != State.Started) {
            if (lameEncoder != null) {
                lameEncoder.start(new File(savePath), isRealTimeEncode, listener);
                state = State.Started;
                AILog.d("AudioEncoder", "start: savePath:" + savePath + " ,isRealTimeEncode:" + isRealTimeEncode + " ,listener:" + listener);
                result = true;
            }
        } else {
            AILog.w("AudioEncoder", "invalid start state >>> " + state);
        }
        return result;
    }

    /**
     * 编码数据
     *
     * @param pcmBuffer  pcm音频数据
     * @param bufferSize pcm音频数据的字节数
     */
    public void encode(byte[] pcmBuffer, int bufferSize) {
        // Data reaches the encoder whenever one exists, even before start or after stop.
        if (lameEncoder != null) {
            lameEncoder.encode(pcmBuffer, bufferSize);
        }
    }

    /**
     * 结束编码器
     */
    public boolean stop() {
        boolean result = false;
        if (state == State.Started) {
            if (lameEncoder != null) {
                // The encoder is kept after flushing; only release() frees it.
                lameEncoder.flush();
                state = State.Stoped;
                AILog.d("AudioEncoder", "stop");
                result = true;
            }
        } else {
            AILog.w("AudioEncoder", "invalid stop state >>> " + state);
        }
        return result;
    }

}
