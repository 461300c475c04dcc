package com.quavador;

import com.quavador.param.BaseRequestParams;
import com.quavador.speech.SpeechListener;

/**
 * Life cycle shared by the speech engines: create, start a request, stop, cancel, release.
 */
public interface IBaseEngine {

    void createEngine(SpeechListener listener, AIEngineConfig config);

    void start(BaseRequestParams params);

    void stop();

    void cancel();

    void release();

    String getInfo(int key);
}
