/*
 * Callbacks that a manager fans out to its listeners for recorder events, recognized text and
 * speech-output text.
 */
package com.dorbevan.carrobot.ui.screen.manager;

public interface BaseListener {
    void onRecorderDetectVoice();

    void onRecorderStart();

    void onRecorderRms(float rmsDb);

    void onRecorderStop();

    void onRecorderError(int errorCode);

    void onRecorderResult(String result);

    void onTTSContent(String content);
}
