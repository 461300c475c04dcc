/*
 * Runs playback sessions for the players: each play() gets a new session id and starts a thread
 * that takes blocks from the shared SynthesizedBlockQueue in order and hands them to the Output a
 * subclass opens for that session. mSessionId holds the only current session; stop() sets it to -1
 * and a later play() replaces it, and the session loop checks isCurrent, so an older thread winds
 * down by itself and reports no completion or error. mLock guards the session switch, the pause
 * flag and the data-ready flag, and its notifyAll wakes session threads waiting for data or for
 * resume. Listener callbacks come from the session thread, except onStopped, onPaused and
 * onResumed, which come from the caller's thread.
 */
package com.quavador.tts;

import android.content.Context;
import android.media.AudioManager;

import com.quavador.AIError;
import com.quavador.audio.AIPlayerListener;
import com.quavador.common.Log;

/**
 * Common part of the players: play() starts a session whose thread takes the blocks of the
 * SynthesizedBlockQueue in order and plays each one, until the end block (then onCompletion with
 * the session id), a failing block (onError) or stop(). A later play() or stop() ends the running
 * session; pause() holds it between and inside blocks.
 */
abstract class BlockQueuePlayer implements IAIPlayer {

    private static final String TAG = "BlockQueuePlayer";
    /**
     * Longest wait for data or for resume before the loop checks again, so a notify that is missed
     * costs at most this long.
     */
    private static final long WAIT_DATA_MS = 100;

    /**
     * Protected fields are read by subclass outputs; they are set through init and the setters.
     */
    protected Context mContext;
    protected int mStreamType = AudioManager.STREAM_MUSIC;
    protected int mSampleRate = 16000;
    protected float mLeftVolume = 1.0f;
    protected float mRightVolume = 1.0f;
    protected String mSavePath;
    private SynthesizedBlockQueue mQueue;
    private AIPlayerListener mListener;

    private final Object mLock = new Object();
    /**
     * Only increased under mLock, so sessions of one player get ids 1, 2, 3 and so on, never -1,
     * which mSessionId uses for none.
     */
    private long mSessionCounter;
    private volatile long mSessionId = -1;
    private volatile boolean mPaused;
    /**
     * Set by notifyDataIsReady and cleared after each empty poll; a notification that arrives
     * while the loop is not waiting makes the next empty poll skip its wait.
     */
    private boolean mDataReady;
    /**
     * Output of the latest session that registered; stop, pause, resume and setupVolume read it
     * without the lock.
     */
    private volatile Output mOutput;

    @Override
    public void setDataQueue(SynthesizedBlockQueue queue) {
        mQueue = queue;
    }

    @Override
    public void init(Context context, int streamType, int sampleRate) {
        mContext = context;
        mStreamType = streamType;
        mSampleRate = sampleRate;
    }

    @Override
    public void notifyDataIsReady(boolean ready) {
        synchronized (mLock) {
            // The flag is raised whatever ready says, and waiting session threads are woken to
            // poll again.
            mDataReady = true;
            mLock.notifyAll();
        }
    }

    @Override
    public long play() {
        final long session;
        synchronized (mLock) {
            // Incrementing and publishing under mLock makes play and stop switch sessions
            // atomically; the previous session's thread sees it is no longer current at its next
            // check.
            session = ++mSessionCounter;
            mSessionId = session;
            // A new session starts unpaused, and notifyAll wakes an older thread waiting in
            // waitWhilePaused so it can exit.
            mPaused = false;
            mLock.notifyAll();
        }
        // One thread per session; play returns the id at once, before any audio, so the caller can
        // match it to onCompletion.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runSession(session);
            }
        }, "tts-player-" + session);
        thread.start();
        return session;
    }

    protected boolean isCurrent(long session) {
        return mSessionId == session;
    }

    protected boolean isPaused() {
        return mPaused;
    }

    /**
     * Blocks while paused; false once the session is over.
     */
    protected boolean waitWhilePaused(long session) {
        synchronized (mLock) {
            // Woken by notifyAll or every WAIT_DATA_MS, and stops waiting as soon as another
            // session takes over or stop() runs.
            while (mPaused && isCurrent(session)) {
                try {
                    mLock.wait(WAIT_DATA_MS);
                } catch (InterruptedException e) {
                    // An interrupt counts as the session being over.
                    return false;
                }
            }
        }
        return isCurrent(session);
    }

    private void runSession(long session) {
        boolean ready = false;
        // openOutput runs on the session thread, outside the lock.
        Output output = openOutput(session);
        if (output == null) {
            fail(session, null, new AIError(72204, "播放器初始化失败"));
            return;
        }
        synchronized (mLock) {
            // A session replaced before its output exists does not register it, so controls keep
            // going to the newer output.
            if (isCurrent(session)) {
                mOutput = output;
            }
        }
        // A pause that came before the output existed is applied now, as is the stored volume.
        if (mPaused) {
            output.pause();
        }
        output.setVolume(mLeftVolume, mRightVolume);
        try {
            while (waitWhilePaused(session)) {
                SynthesizedBlock block;
                // Taken under the lock that play() and stop() switch sessions with, so an ended
                // session never takes a block of the next one.
                synchronized (mLock) {
                    if (!isCurrent(session)) {
                        break;
                    }
                    // Blocks come out oldest first.
                    block = mQueue.pollBlock();
                    if (block == null) {
                        // With an empty queue and no notify the loop waits up to 100 ms and polls
                        // again; if notifyDataIsReady ran meanwhile it polls at once. The flag is
                        // cleared either way.
                        if (!mDataReady) {
                            // wait releases mLock, so play, stop and notifyDataIsReady can run
                            // meanwhile.
                            mLock.wait(WAIT_DATA_MS);
                        }
                        mDataReady = false;
                        continue;
                    }
                }
                // The end block closes the output as complete, so a save file is kept, and
                // completion is reported only if the session is still current.
                if (SynthesizedBlockQueue.isEndBlock(block)) {
                    output.close(true);
                    if (isCurrent(session) && mListener != null) {
                        mListener.onCompletion(session);
                    }
                    return;
                }
                // onReady fires once per session, before the first non-end block plays.
                if (!ready && mListener != null) {
                    mListener.onReady();
                }
                ready = true;
                DividedRefTextBean text = block.getTextBean();
                if (text != null && mListener != null && text.getOrginalText() != null) {
                    // Progress is the position after the block's last character against the whole
                    // text length, e.g. end position 9 of a 20-character text gives 10 of 20; it
                    // is sent before the block plays.
                    mListener.onProgress(text.getEndPos() + 1, text.getOrginalText().length(), true);
                }
                // A block the output cannot play ends the session with error 72204.
                if (!output.play(block)) {
                    fail(session, output, new AIError(72204, "音频无法播放"));
                    return;
                }
            }
        } catch (InterruptedException e) {
            Log.w(TAG, "player session " + session + " interrupted");
        }
        // Reached when the session stopped being current or was interrupted; closing as incomplete
        // drops a save file.
        output.close(false);
    }

    private void fail(long session, Output output, AIError error) {
        if (output != null) {
            output.close(false);
        }
        // Errors of a session that was already replaced are not reported.
        if (isCurrent(session) && mListener != null) {
            mListener.onError(error);
        }
    }

    @Override
    public void stop() {
        synchronized (mLock) {
            // -1 matches no session id, so each running loop ends at its next check.
            mSessionId = -1;
            mPaused = false;
            mLock.notifyAll();
        }
        if (mQueue != null) {
            // Blocks not yet taken are dropped, including a queued end block.
            mQueue.clear();
        }
        // mOutput can still belong to an older session; stopping it just ends its current block.
        Output output = mOutput;
        if (output != null) {
            output.stop();
        }
        if (mListener != null) {
            mListener.onStopped();
        }
    }

    @Override
    public void pause() {
        synchronized (mLock) {
            // Only the flag is set; the session loop parks in waitWhilePaused before its next
            // block, while output.pause halts the block in progress.
            mPaused = true;
        }
        Output output = mOutput;
        if (output != null) {
            output.pause();
        }
        if (mListener != null) {
            mListener.onPaused();
        }
    }

    @Override
    public void resume() {
        synchronized (mLock) {
            mPaused = false;
            // notifyAll wakes a session loop waiting in waitWhilePaused.
            mLock.notifyAll();
        }
        Output output = mOutput;
        if (output != null) {
            output.resume();
        }
        if (mListener != null) {
            mListener.onResumed();
        }
    }

    @Override
    public void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }

    @Override
    public void setStreamType(int streamType) {
        mStreamType = streamType;
    }

    @Override
    public void setupVolume(float leftVolume, float rightVolume) {
        // Stored for outputs opened later; the current output gets them immediately.
        mLeftVolume = leftVolume;
        mRightVolume = rightVolume;
        Output output = mOutput;
        if (output != null) {
            output.setVolume(leftVolume, rightVolume);
        }
    }

    @Override
    public void release() {
        // The listener gets onStopped here as for any stop.
        stop();
    }

    @Override
    public void setAudioFileSavePath(String path) {
        mSavePath = path;
    }

    @Override
    public void setPlayerListener(AIPlayerListener audioPlayerListener) {
        mListener = audioPlayerListener;
    }

    /** Prepares the output of a session; null when it cannot be had. */
    protected abstract Output openOutput(long session);

    /**
     * The audio output of one session. play() returns when a block has been played, or early
     * once the session is over.
     */
    protected abstract class Output {
        protected final long session;

        protected Output(long session) {
            this.session = session;
        }

        /** Plays one block; false when it cannot be played. */
        protected abstract boolean play(SynthesizedBlock block) throws InterruptedException;

        /** Ends the output; complete tells whether the session's end block was reached. */
        protected abstract void close(boolean complete);

        protected abstract void stop();

        protected abstract void pause();

        protected abstract void resume();

        protected abstract void setVolume(float left, float right);
    }
}
