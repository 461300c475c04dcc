/*
 * Two sample rates used for recording and synthesis, each giving its frequency in Hz through
 * getValue.
 */
package com.quavador;

/**
 * 录音和合成所用的采样率
 */
public enum AISampleRate {
    SAMPLE_RATE_16K(16000),
    SAMPLE_RATE_8K(8000);

    private final int value;

    AISampleRate(int value) {
        this.value = value;
    }

    /**
     * @return 采样率，单位Hz
     */
    public int getValue() {
        return value;
    }
}
