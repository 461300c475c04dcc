/*
 * Receives speech start, speech end and volume events from AIVadProcessor.
 */
package com.quavador.vad;

public interface VadListener {
    void onVadStart();

    void onVadEnd();

    void onRmsChanged(float db);
}
