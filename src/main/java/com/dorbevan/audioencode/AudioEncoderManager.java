/*
 * Keeps one AudioEncoder per long session key. Each encoder takes 16 kHz input and writes 8 kHz
 * output, with 2 input channels when AIConstant.ECHO_ENABLE is set and 1 otherwise. startSession
 * creates a session on first use of a key. feed passes buffers to that session's encoder.
 * stopSession flushes it. removeSession stops, releases and removes the session, and stopAll
 * releases and drops every session.
 */
package com.dorbevan.audioencode;

import android.util.LongSparseArray;

import com.quavador.AISampleRate;
import com.quavador.common.AIConstant;
import com.dorbevan.common.lame.Wav2Mp3Encoder;

public class AudioEncoderManager {
    static class EncoderSession {
        private long key;
        private AudioEncoder encoder;
        private boolean realTime = false;

    }

    /**
     * Keyed by the caller's session key; a key stays here until removeSession succeeds or stopAll
     * runs.
     */
    private LongSparseArray<EncoderSession> sessions = new LongSparseArray<EncoderSession>();

    public AudioEncoderManager() {
    }

    public void startSession(long key, String filePath, Wav2Mp3Encoder.EncodeListener listener) {
        EncoderSession session = sessions.get(key);
        // A known key reuses its encoder; calling start again on an encoder that is already
        // Started returns false, and that result is ignored here.
        if (session == null) {
            AudioEncoder encoder = new AudioEncoder();
            // The init result is not checked.
            encoder.init(AISampleRate.SAMPLE_RATE_16K.getValue(),
                    AISampleRate.SAMPLE_RATE_8K.getValue(), AIConstant.ECHO_ENABLE ? 2 : 1);
            session = new EncoderSession();
            session.encoder = encoder;
            session.key = key;
            sessions.put(key, session);
        }
        // Always starts in non-real-time mode.
        session.encoder.start(filePath, false, listener);
    }

    public void feed(long key, byte[] buffer) {
        // A null buffer, or a key with no session, is dropped without notice.
        if (buffer == null) return;
        EncoderSession session = sessions.get(key);
        if (session != null && session.encoder != null) {
            session.encoder.encode(buffer, buffer.length);
        }
    }

    public boolean stopSession(long key) {
        EncoderSession session = sessions.get(key);
        // False for an unknown key or an encoder that is not Started.
        return session != null && session.encoder != null && session.encoder.stop();
    }

    public void stopAll() {
        int size = sessions.size();
        // Releases each encoder directly without calling stop() first.
        for (int ii = 0; ii < size; ii++) {
            EncoderSession session = sessions.valueAt(ii);
            if (session != null && session.encoder != null) {
                session.encoder.release();
            }
        }
        sessions.clear();
    }

    /**
     * The key is removed only if stop succeeded. Its encoder is then released as well.
     */
    public boolean removeSession(long key) {
        // A session that was never started, or was already stopped, fails here and stays in the
        // map.
        boolean stopSession = stopSession(key);
        if (stopSession) {
            sessions.get(key).encoder.release();
            sessions.remove(key);
        }
        return stopSession;
    }

    public void setRealTime(long key, boolean realTime) {
        EncoderSession session = sessions.get(key);
        if (session != null) {
            session.realTime = realTime;
            sessions.put(key, session);
        }
    }

    public boolean isRealTime(long key) {
        EncoderSession session = sessions.get(key);
        // Unknown keys report false.
        return session != null && session.realTime;
    }
}
