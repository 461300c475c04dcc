package com.quavador.tts;

import android.content.Context;

import com.quavador.audio.AIPlayerListener;

/**
 * Playback contract for synthesized audio. AIPlayerFactory subclasses create implementations, and
 * the same factory builds the SynthesizedBlockQueue type that setDataQueue takes.
 */
public interface IAIPlayer {

    /**
     * 设置数据队列，队列中填充需要播放的合成数据
     *
     * @param queue
     */
    void setDataQueue(SynthesizedBlockQueue queue);

    /**
     * 初始化播放器
     *
     * @param context
     * @param streamType
     * @param sampleRate
     */
    void init(Context context, int streamType, int sampleRate);

    /**
     * 通知播放器数据是否已经就绪
     *
     * @param ready
     */
    void notifyDataIsReady(boolean ready);

    /**
     * 开始真正播放连续段的音频
     *
     * @return
     */
    long play();

    /**
     * 停止播放，清空数据
     */
    void stop();

    /**
     * 暂停播放
     */
    void pause();

    /**
     * 恢复播放
     */
    void resume();

    /**
     * 设置播放采样率
     *
     * @param sampleRate
     */
    void setSampleRate(int sampleRate);

    /**
     * 设置流类型
     *
     * @param streamType
     */
    void setStreamType(int streamType);

    /**
     * 设置听到的音量
     *
     * @param leftVolume
     * @param rightVolume
     */
    void setupVolume(float leftVolume, float rightVolume);

    /**
     * 释放播放器资源
     */
    void release();

    /**
     * 设置音频数据保存文件路径
     *
     * @param path
     */
    void setAudioFileSavePath(String path);

    /**
     * 设置播放器监听
     * @param audioPlayerListener
     */
    void setPlayerListener(AIPlayerListener audioPlayerListener);
}
