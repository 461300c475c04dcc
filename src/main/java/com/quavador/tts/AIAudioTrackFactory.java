/*
 * Provides the player for native synthesis output. Each session's openOutput creates one streaming
 * AudioTrack, and its TrackOutput plays each synthesized block through it in chunks, optionally
 * copying the PCM to a wav file. Pause, resume, stop and volume calls share TrackOutput's lock
 * with the write loop, which holds it only to check and start the track. close waits for buffered
 * audio on a complete session, then releases the track and finishes the file.
 */
package com.quavador.tts;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.text.TextUtils;

import com.quavador.common.Log;
import com.quavador.common.WavFileWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Factory of the player for the native synthesis: 16-bit mono PCM through an AudioTrack.
 */
public class AIAudioTrackFactory extends AIPlayerFactory {

    @Override
    public IAIPlayer createAIPlayer() {
        // Each call returns a new player, so players share no state.
        return new AIAudioTrackPlayer();
    }

    /**
     * Streams the PCM blocks of a session into an AudioTrack (a file block is read as a wav file,
     * past its 44-byte header). With a save path the session's PCM is also written as a wav file,
     * which is deleted again when the session is cut off before its end.
     */
    static class AIAudioTrackPlayer extends BlockQueuePlayer {

        private static final String TAG = "AIAudioTrackPlayer";
        private static final int WAV_HEADER_SIZE = 44;
        /**
         * 3200 bytes is 1600 16-bit mono frames, or 100 ms at 16 kHz.
         */
        private static final int CHUNK = 3200;

        @Override
        protected Output openOutput(long session) {
            int minSize = AudioTrack.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // sampleRate / 5 bytes is a tenth of a second of 16-bit mono audio: 3200 bytes (100
            // ms) at 16000 Hz. The platform minimum wins when it is larger.
            int bufferSize = Math.max(minSize, mSampleRate / 5);
            try {
                AudioTrack track = new AudioTrack(mStreamType, mSampleRate, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
                // A track can be constructed without throwing and still be uninitialized. Its
                // native resources are released, and null means no output for this session.
                if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                    track.release();
                    return null;
                }
                // The wav file is written only when a save path is set. Its header uses the
                // track's format: 1 channel at 16 bits.
                WavFileWriter writer = TextUtils.isEmpty(mSavePath) ? null
                        : new WavFileWriter(new File(mSavePath), mSampleRate, 1, 16);
                return new TrackOutput(session, track, bufferSize, writer, mSavePath);
            } catch (RuntimeException e) {
                Log.e(TAG, "cannot create AudioTrack: " + e);
                return null;
            }
        }

        private class TrackOutput extends Output {
            private AudioTrack track;
            private final int bufferBytes;
            private final WavFileWriter writer;
            private final String savePath;
            /**
             * Counts the frames handed to the track. drain compares this with the playback head
             * position.
             */
            private long framesWritten;
            /**
             * play() is deferred to the first write, so pause, resume and stop do nothing before
             * any audio arrives.
             */
            private boolean started;

            TrackOutput(long session, AudioTrack track, int bufferBytes, WavFileWriter writer, String savePath) {
                super(session);
                this.track = track;
                this.bufferBytes = bufferBytes;
                this.writer = writer;
                this.savePath = savePath;
            }

            @Override
            protected boolean play(SynthesizedBlock block) throws InterruptedException {
                // A block is either PCM bytes or a wav File. Any other data is skipped with true,
                // so the session continues.
                Object data = block.getData();
                if (data instanceof byte[]) {
                    if (writer != null) {
                        writer.writeWavData((byte[]) data);
                    }
                    return write((byte[]) data, 0, ((byte[]) data).length);
                }
                if (data instanceof File) {
                    return playWav((File) data);
                }
                return true;
            }

            private boolean playWav(File file) throws InterruptedException {
                InputStream in = null;
                try {
                    in = new FileInputStream(file);
                    byte[] buf = new byte[CHUNK];
                    // skip may return fewer bytes than asked for. A file shorter than the header
                    // is then rejected with false.
                    long skipped = in.skip(WAV_HEADER_SIZE);
                    if (skipped < WAV_HEADER_SIZE) {
                        return false;
                    }
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        if (writer != null) {
                            // The last read may fill only part of buf, so the copy trims it to the
                            // n bytes actually read.
                            writer.writeWavData(n == buf.length ? buf : Arrays.copyOf(buf, n));
                        }
                        if (!write(buf, 0, n)) {
                            return false;
                        }
                    }
                    return true;
                } catch (IOException e) {
                    Log.e(TAG, "cannot read " + file + ": " + e);
                    return false;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            private boolean write(byte[] data, int offset, int length) throws InterruptedException {
                int pos = offset;
                int end = offset + length;
                // The loop also ends, returning true with the rest unwritten, once waitWhilePaused
                // reports false.
                while (pos < end && waitWhilePaused(session)) {
                    AudioTrack out;
                    synchronized (this) {
                        // A null track means close already ran, so the remaining data is dropped
                        // without an error.
                        if (track == null) {
                            return true;
                        }
                        if (!started) {
                            track.play();
                            started = true;
                        }
                        // The local reference lets the blocking write run after the lock is
                        // released.
                        out = track;
                    }
                    // Written outside the lock: a write into a paused track blocks until resume()
                    // or stop() (from other threads) let it go on.
                    int n = out.write(data, pos, Math.min(CHUNK, end - pos));
                    // Negative results are AudioTrack error codes.
                    if (n < 0) {
                        Log.e(TAG, "AudioTrack.write failed: " + n);
                        return false;
                    }
                    if (n == 0) {
                        // A zero-byte write is retried after 10 ms rather than in a busy loop.
                        Thread.sleep(10);
                    }
                    pos += n;
                    // Each mono 16-bit frame is 2 bytes, so 3200 bytes count as 1600 frames.
                    framesWritten += n / 2;
                }
                return true;
            }

            /**
             * At the end of a session the data still buffered in the track is played out first.
             */
            @Override
            protected void close(boolean complete) {
                // Only a complete session waits for its buffered audio. A cut-off one is released
                // at once.
                if (complete) {
                    drain();
                }
                synchronized (this) {
                    if (track != null) {
                        track.release();
                        track = null;
                    }
                }
                if (writer != null) {
                    writer.closeWav();
                    if (!complete) {
                        // An incomplete session's wav file is removed after its writer is closed.
                        new File(savePath).delete();
                    }
                }
            }

            private void drain() {
                // The timeout is the buffer's duration plus 500 ms. For example, 3200 bytes at
                // 16000 Hz gives 3200 * 1000 / 32000 = 100 ms, so the wait is at most 600 ms.
                long timeoutMs = bufferBytes * 1000L / (2L * mSampleRate) + 500;
                long deadline = System.currentTimeMillis() + timeoutMs;
                try {
                    // Waiting stops early once isCurrent reports the session is no longer current.
                    while (isCurrent(session) && System.currentTimeMillis() < deadline) {
                        synchronized (this) {
                            // Done once the head position has reached every frame written, or when
                            // there is no track or it never started.
                            if (track == null || !started || track.getPlaybackHeadPosition() >= framesWritten) {
                                return;
                            }
                        }
                        Thread.sleep(20);
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller; close still goes on to release
                    // the track.
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            protected synchronized void stop() {
                if (track != null && started) {
                    track.pause();
                    // flush discards the audio still buffered. It acts on a paused or stopped
                    // stream track, so pause comes first.
                    track.flush();
                }
            }

            @Override
            protected synchronized void pause() {
                if (track != null && started) {
                    track.pause();
                }
            }

            @Override
            protected synchronized void resume() {
                if (track != null && started) {
                    track.play();
                }
            }

            @Override
            protected synchronized void setVolume(float left, float right) {
                if (track != null) {
                    // This is guarded only by the null check, so the volume applies even before
                    // the first play.
                    track.setStereoVolume(left, right);
                }
            }
        }
    }
}
