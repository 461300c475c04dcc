/*
 * Plays each synthesized block of a session through a fresh MediaPlayer and holds the session
 * thread until that block completes, fails, or the session ends. openOutput gives BlockQueuePlayer
 * one MediaOutput per session. Its play runs once per block on the session thread, while stop,
 * pause, resume and setVolume arrive from other threads and reach the current player under the
 * output's monitor. File blocks play in place. Byte blocks are first appended to the save file
 * when a save path is set, then written to a numbered cache file that is deleted after playing,
 * and close decides whether the save file survives.
 */
package com.quavador.tts;

import android.media.MediaPlayer;
import android.text.TextUtils;

import com.quavador.common.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Player for encoded audio (cloud synthesis, cached wav files) through MediaPlayer: a file block is
 * played from its file, a byte block from a temporary file in the cache directory. With a save path
 * the byte blocks of a session are also written, one after another, to that file. A file or data
 * MediaPlayer cannot play ends the session with error 72204.
 */
public class AIMediaPlayer extends BlockQueuePlayer {

    private static final String TAG = "AIMediaPlayer";
    /**
     * Sleep between checks in playFile's wait loop; the listeners only set flags, so the end of a
     * block is noticed up to about this much later.
     */
    private static final long POLL_MS = 20;

    public AIMediaPlayer() {
    }

    @Override
    protected Output openOutput(long session) {
        // mSavePath is read when a session opens, so a new save path only affects sessions started
        // afterwards.
        return new MediaOutput(session, mSavePath);
    }

    private class MediaOutput extends Output {
        /**
         * Fixed at construction, so one session keeps writing to the path that was set when it
         * opened.
         */
        private final String savePath;
        private MediaPlayer player;
        /**
         * Opened on the first byte block and kept across blocks so all bytes of a session go into
         * one file, one block after another; closed in close.
         */
        private FileOutputStream saveStream;
        /**
         * Set by MediaPlayer's listener callbacks and read by the polling session thread, hence
         * volatile; both are reset before each block.
         */
        private volatile boolean finished;
        private volatile boolean failed;
        /**
         * Numbers this output's temporary files, e.g. session 3 writes tts_play_3_0, then
         * tts_play_3_1, so no two blocks share a file.
         */
        private int tempCount;

        MediaOutput(long session, String savePath) {
            super(session);
            this.savePath = savePath;
        }

        @Override
        protected boolean play(SynthesizedBlock block) throws InterruptedException {
            File file;
            boolean temporary = false;
            if (block.getData() instanceof File) {
                file = (File) block.getData();
            } else if (block.getData() instanceof byte[]) {
                byte[] data = (byte[]) block.getData();
                // Saving comes before the temporary file is written, so a block that then fails to
                // play is still in the save file.
                save(data);
                file = new File(mContext.getCacheDir(), "tts_play_" + session + "_" + (tempCount++));
                temporary = true;
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        out.write(data);
                    } finally {
                        // Closed even when write throws, so the stream is not left open.
                        out.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "cannot write " + file + ": " + e);
                    // False makes the session end with an error.
                    return false;
                }
            } else {
                // Data that is neither a File nor bytes is skipped and counts as played.
                return true;
            }
            try {
                return playFile(file);
            } finally {
                // Deleted whether playback succeeded, failed or was interrupted.
                if (temporary) {
                    file.delete();
                }
            }
        }

        private boolean playFile(File file) throws InterruptedException {
            // A missing path or a directory fails the block before any MediaPlayer is created.
            if (!file.isFile()) {
                Log.e(TAG, "no audio file " + file);
                return false;
            }
            // Creation and setup run under the monitor that stop, pause, resume and setVolume
            // take, so those never see a half-prepared player.
            synchronized (this) {
                // A session already ended by stop or a newer play skips the block as played, so no
                // error is raised for it.
                if (!isCurrent(session)) {
                    return true;
                }
                // Reset per block because one output plays many blocks.
                finished = false;
                failed = false;
                player = new MediaPlayer();
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        finished = true;
                    }
                });
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Log.e(TAG, "MediaPlayer error " + what + "/" + extra);
                        failed = true;
                        // Returning true marks the error handled, so MediaPlayer does not also
                        // call the completion listener; the failed flag ends the block instead.
                        return true;
                    }
                });
                try {
                    player.setAudioStreamType(mStreamType);
                    player.setDataSource(file.getAbsolutePath());
                    // prepare is synchronous; runtime exceptions are caught too, so any setup
                    // failure becomes a false result instead of an exception on the session
                    // thread.
                    player.prepare();
                    // Volume comes from the player's current fields, so a change made before this
                    // block starts still applies.
                    player.setVolume(mLeftVolume, mRightVolume);
                    player.start();
                } catch (IOException | RuntimeException e) {
                    Log.e(TAG, "cannot play " + file + ": " + e);
                    // A failed setup leaves no player behind.
                    releasePlayer();
                    return false;
                }
            }
            // Each round first waits out a pause, and the loop ends once the session is no longer
            // current; the sleep happens outside the monitor so control calls are not held up.
            while (waitWhilePaused(session)) {
                synchronized (this) {
                    if (failed) {
                        releasePlayer();
                        return false;
                    }
                    // The block ends on completion, on a released player, or when the player
                    // stopped without being paused, e.g. after stop() called player.stop(); a
                    // paused player is not playing either, so isPaused keeps it waiting.
                    if (finished || player == null || (!player.isPlaying() && !isPaused())) {
                        break;
                    }
                }
                // An interrupt here propagates to runSession and ends the session.
                Thread.sleep(POLL_MS);
            }
            synchronized (this) {
                // Released after every block, so each block gets its own player.
                releasePlayer();
            }
            // True also when the session was stopped mid-block; the session loop then finds it no
            // longer current.
            return true;
        }

        private void releasePlayer() {
            if (player != null) {
                player.release();
                player = null;
            }
        }

        private void save(byte[] data) {
            // With no save path nothing is written.
            if (TextUtils.isEmpty(savePath)) {
                return;
            }
            try {
                if (saveStream == null) {
                    File file = new File(savePath);
                    if (file.getParentFile() != null) {
                        // Missing parent directories are created; the result of mkdirs is not
                        // checked, so a failure shows up when the stream is opened.
                        file.getParentFile().mkdirs();
                    }
                    saveStream = new FileOutputStream(file);
                }
                saveStream.write(data);
            } catch (IOException e) {
                // A save failure is only logged; playback of the block goes on.
                Log.e(TAG, "cannot save audio to " + savePath + ": " + e);
            }
        }

        /**
         * The saved file is kept only when the session reached its end; a cut one is deleted.
         */
        @Override
        protected synchronized void close(boolean complete) {
            // Only when a stream was opened, i.e. at least one byte block with a save path, is the
            // save file closed and possibly deleted.
            releasePlayer();
            if (saveStream != null) {
                try {
                    saveStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "close " + savePath + " failed: " + e);
                }
                saveStream = null;
                if (!complete) {
                    new File(savePath).delete();
                }
            }
        }

        @Override
        protected synchronized void stop() {
            if (player != null) {
                // After stop the player no longer reports playing, which ends the wait loop in
                // playFile.
                player.stop();
            }
        }

        @Override
        protected synchronized void pause() {
            // Only a playing player is paused; between blocks there is none and the session loop's
            // own pause check holds the next block.
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        }

        @Override
        protected synchronized void resume() {
            if (player != null) {
                // Restarts the current block where it was paused.
                player.start();
            }
        }

        @Override
        protected synchronized void setVolume(float left, float right) {
            if (player != null) {
                // Applies at once to the block in progress; later blocks read mLeftVolume and
                // mRightVolume in playFile.
                player.setVolume(left, right);
            }
        }
    }
}
