/*
 * Abstract factory pairing a subclass-chosen IAIPlayer with the SynthesizedBlockQueue it plays
 * from.
 */
package com.quavador.tts;

/**
 * 抽象播放器工厂类
 *
 */
public abstract class AIPlayerFactory {

    /**
     * 创建播放器
     *
     * @return
     */
    public abstract IAIPlayer createAIPlayer();


    /**
     * 创建数据队列
     *
     * @return
     */
    public SynthesizedBlockQueue createSynthesizedBlockQueue() {
        // Subclasses inherit this plain queue unless they override it.
        return new SynthesizedBlockQueue();
    }


}
