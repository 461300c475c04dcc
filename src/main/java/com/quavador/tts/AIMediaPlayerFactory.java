/*
 * Factory that supplies AIMediaPlayer as the IAIPlayer implementation.
 */
package com.quavador.tts;

public class AIMediaPlayerFactory extends AIPlayerFactory {

    /**
     * 创建AIMediaPlayer
     *
     * @return
     */
    @Override
    public IAIPlayer createAIPlayer() {
        return new AIMediaPlayer();
    }

}
