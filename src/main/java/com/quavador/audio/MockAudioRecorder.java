/*
 * Plays back an in-memory audio buffer as if it were live microphone input. startRecorder spawns a
 * background thread that runs processRecord, which slices the data into chunks and hands each
 * chunk to the AIRecordListener. When speed simulation is on, it sleeps between chunks so that
 * delivery keeps pace with real time. Stopping clears isRecording, and starting again replaces
 * recordThread; either one makes the running loop exit on its next pass. The session counter is
 * static, so every instance shares it.
 */
package com.quavador.audio;

import android.media.AudioFormat;
import android.os.Process;

import com.quavador.AIError;
import com.quavador.AISampleRate;
import com.quavador.common.Log;
import com.quavador.speech.SpeechParams;

public class MockAudioRecorder implements IAudioRecorder {
    public static final String TAG = MockAudioRecorder.class.getCanonicalName();
    private static int audio_encoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Stereo input yields 2 channels and anything else yields 1. The value is fixed once, when the
     * class loads.
     */
    private static int audio_channel = AIAudioRecorder.AUDIO_CHANNEL == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
    private static long sessionId;
    private AIRecordListener aiRecordListener;
    private boolean isSimulateSpeed = true;
    /**
     * 以多少时间段进行读取数据
     */
    private int interval = 100;
    private byte[] data;
    private volatile boolean isRecording = false;
    private volatile Thread recordThread;
    private AISampleRate sampleRate;

    private MockAudioRecorder(SpeechParams speechParams) {
        isSimulateSpeed = speechParams.isSimulateSpeed();
        data = speechParams.getData();
        sampleRate = speechParams.getSampleRate();
        interval = speechParams.getIntervalTime();
    }

    public void setAIRecordListener(AIRecordListener aiRecordListener) {
        this.aiRecordListener = aiRecordListener;
    }

    public static IAudioRecorder create(SpeechParams speechParams) {
        return new MockAudioRecorder(speechParams);
    }

    /**
     * The runId captured at start is passed to each callback, so the listener can tell runs apart.
     * The callback order is onBufferReceived for each chunk, then onRecordStopped, then
     * onRecordReleased. A failure ends with onException instead.
     */
    private void processRecord(long runId) {
        if (data == null) {
            assert false : "data is null";
        }

        // 每毫秒音频的字节数
        int bytesPerMs = sampleRate.getValue() * audio_channel * audio_encoding / 1000;
        // ENCODING_PCM_16BIT has the value 2. For a getValue of 16000, mono, and an interval of
        // 100, bytesPerMs is 16000*1*2/1000 = 32, so each chunk is 3200 bytes.
        int bufferSize = bytesPerMs * interval;
        byte[] buffer = new byte[isSimulateSpeed ? bufferSize : data.length];
        int totalFeedSize = 0;
        int newpos = 0;
        int pos = 0;
        // Data that starts with the RIFF tag is treated as a WAV file, and its first 44 bytes are
        // skipped.
        if (data != null && data.length >= 4) {
            char a = (char) data[0];
            char b = (char) data[1];
            char c = (char) data[2];
            char d = (char) data[3];
            // 跳过 WAV 文件头
            if (a == 'R' && b == 'I' && c == 'F' && d == 'F') {
                newpos = 44;
                pos = 44;
            }
        }

        long startTime = System.currentTimeMillis();
        long now = 0;
        try {
            while (true) {
                // When simulating, the position advances one chunk at a time. When the next chunk
                // would reach or pass the end, or when not simulating, the position jumps to the
                // end, so the last chunk can be shorter than bufferSize.
                if (pos + bufferSize < data.length && isSimulateSpeed) {
                    pos += bufferSize;
                } else {
                    pos = data.length;
                }
                int currentLen = pos - newpos;

                System.arraycopy(data, newpos, buffer, 0, currentLen);
                totalFeedSize += currentLen;
                // This check runs after the copy but before delivery. A stopRecorder call, or a
                // newer startRecorder that replaced recordThread, ends this thread without
                // delivering the chunk it just copied.
                if (!isRecording || recordThread != Thread.currentThread()) {
                    Log.w(TAG, isRecording + " break in recording" + ":" + Thread.currentThread());
                    now = 0;
                    break;
                }
                if (aiRecordListener != null && currentLen > 0) {
                    aiRecordListener.onBufferReceived(runId, buffer, currentLen);
                }
                now = System.currentTimeMillis();//当前时间
                // A short chunk means the end of the data was reached. Without simulation, one
                // pass delivers everything.
                if (currentLen != bufferSize || !isSimulateSpeed) {
                    now = System.currentTimeMillis();
                    break;
                } else if (totalFeedSize / bytesPerMs - (now - startTime) > 0) {
                    Thread.sleep(totalFeedSize / bytesPerMs - (now - startTime));
                }
                newpos = pos;

            }
            Log.i(TAG, "total cost time:" + (now - startTime) + ", totalFeedSize = " + totalFeedSize + " , dataSize = " + data.length);
            if (aiRecordListener != null) {
                aiRecordListener.onRecordStopped(runId);
            }
            // isRecording is cleared only if this thread is still the current one. This keeps a
            // finished old run from marking a newer run as stopped.
            synchronized (this) {
                if (recordThread == Thread.currentThread()) {
                    isRecording = false;
                }
            }
            if (aiRecordListener != null) {
                aiRecordListener.onRecordReleased();
            }
        } catch (Exception e) {
            if (aiRecordListener != null) {
                aiRecordListener.onException(new AIError(70903, "模拟录音异常停止"));
            }
            e.printStackTrace();
        }
    }

    /**
     * onRecordStarted fires before the thread exists. isRecording is set before start(), so the
     * loop's first check passes.
     */
    public synchronized void startRecorder() {

        try {
            if (aiRecordListener != null) {
                aiRecordListener.onRecordStarted(sessionId);
            }
            final long runId = sessionId;
            Thread thread = new Thread() {
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    processRecord(runId);
                }
            };
            recordThread = thread;
            isRecording = true;
            thread.start();

        } catch (Exception e) {
        }

    }

    public void cancelRecorder() {
        stopRecorder();
    }

    /**
     * Unlike bytesPerMs, there is no division by 1000. For a rate in samples per second, duration
     * is in seconds: 16000 mono 16-bit for 2 gives 64000 bytes.
     */
    public int calcAudioSize(int duration) {
        return audio_channel * sampleRate.getValue() * audio_encoding * duration;
    }

    @Override
    public AISampleRate getSampleRate() {
        return sampleRate;
    }

    @Override
    public int getAudioChannel() {
        return audio_channel;
    }

    @Override
    public int getAudioEncoding() {
        return audio_encoding;
    }

    @Override
    public boolean isRecording() {
        return isRecording;
    }

    @Override
    public long startRecorder(AIRecordListener listener) {
        sessionId++;
        setAIRecordListener(listener);
        startRecorder();
        return sessionId;
    }

    @Override
    public void stopRecorder() {
        isRecording = false;
    }

    @Override
    public void releaseRecorder() {
    }

}
