package com.quavador.common;

import android.media.AudioFormat;

import com.quavador.audio.IAudioRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes PCM audio into a RIFF/WAVE file: a 44-byte header, then the samples. The two size fields
 * of the header are filled in when the file is closed.
 */
public class WavFileWriter {

    private static final String TAG = "WavFileWriter";
    private static final int HEADER_SIZE = 44;

    private RandomAccessFile mFile;
    private final File mPath;
    private final int mSampleRate;
    private final int mChannels;
    private final int mBitsPerSample;
    private long mDataSize;

    /**
     * Creates the file (and its directory) and writes the header.
     */
    public WavFileWriter(File file, int sampleRate, int channels, int bitsPerSample) {
        mPath = file;
        mSampleRate = sampleRate;
        mChannels = channels;
        mBitsPerSample = bitsPerSample;
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            mFile = new RandomAccessFile(file, "rw");
            mFile.setLength(0);
            mFile.write(header(0));
        } catch (IOException e) {
            Log.e(TAG, "cannot create " + file + ": " + e);
            mFile = null;
        }
    }

    /**
     * A writer for audio in the recorder's format (sample rate, channel count, 8- or 16-bit).
     */
    public static WavFileWriter createWavFileWriter(File file, IAudioRecorder recorder) {
        int bits = recorder.getAudioEncoding() == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16;
        return new WavFileWriter(file, recorder.getSampleRate().getValue(), recorder.getAudioChannel(), bits);
    }

    public synchronized void writeWavData(byte[] data) {
        if (mFile == null || data == null) {
            return;
        }
        try {
            mFile.write(data);
            mDataSize += data.length;
        } catch (IOException e) {
            Log.e(TAG, "write " + mPath + " failed: " + e);
        }
    }

    /**
     * Fills in the sizes and closes the file; later writes are ignored.
     */
    public synchronized void closeWav() {
        if (mFile == null) {
            return;
        }
        try {
            mFile.seek(0);
            mFile.write(header(mDataSize));
            mFile.close();
        } catch (IOException e) {
            Log.e(TAG, "close " + mPath + " failed: " + e);
        }
        mFile = null;
    }

    private byte[] header(long dataSize) {
        int byteRate = mSampleRate * mChannels * mBitsPerSample / 8;
        byte[] h = new byte[HEADER_SIZE];
        ascii(h, 0, "RIFF");
        le(h, 4, 4, 36 + dataSize);
        ascii(h, 8, "WAVE");
        ascii(h, 12, "fmt ");
        le(h, 16, 4, 16);
        le(h, 20, 2, 1);
        le(h, 22, 2, mChannels);
        le(h, 24, 4, mSampleRate);
        le(h, 28, 4, byteRate);
        le(h, 32, 2, mChannels * mBitsPerSample / 8);
        le(h, 34, 2, mBitsPerSample);
        ascii(h, 36, "data");
        le(h, 40, 4, dataSize);
        return h;
    }

    private static void ascii(byte[] b, int off, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[off + i] = (byte) s.charAt(i);
        }
    }

    private static void le(byte[] b, int off, int len, long v) {
        for (int i = 0; i < len; i++) {
            b[off + i] = (byte) (v >> (8 * i));
        }
    }
}
