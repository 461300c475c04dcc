package com.dorbevan.util;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.carrobot.R;

/**
 * Plays the short prompt, tip and warning sounds from res/raw through one SoundPool. Codes
 * 100N (N = 3, 4, 5, 7, 9) are the recognition beeps beep_0N (1004 starts listening, 1005 ends
 * it), 1200 is the weather card's tip, tip 2 the e-dog warning and sound 4 the chime before an
 * important navigation prompt (both navi_warning). While a phone call is up the recognition
 * prompts are off.
 */
public class ResourceManager {

    private static final String TAG = "ResourceManager";

    /**
     * Switches the end-of-speech prompt off for the whole process.
     */
    public static boolean promptDisabled = false;

    private static volatile ResourceManager instance;

    private SoundPool soundPool;
    private Resources resources;
    /** code to raw resource */
    private final SparseIntArray rawIds = new SparseIntArray();
    /** raw resource to loaded sound id */
    private final SparseIntArray soundIds = new SparseIntArray();
    private volatile boolean inCall;

    private ResourceManager() {
        rawIds.put(1003, R.raw.beep_03);
        rawIds.put(1004, R.raw.beep_04);
        rawIds.put(1005, R.raw.beep_05);
        rawIds.put(1007, R.raw.beep_07);
        rawIds.put(1009, R.raw.beep_09);
        rawIds.put(1200, R.raw.weather_tip);
        rawIds.put(2, R.raw.navi_warning);
        rawIds.put(4, R.raw.navi_warning);
    }

    public static ResourceManager getInstance() {
        if (instance == null) {
            synchronized (ResourceManager.class) {
                if (instance == null) {
                    instance = new ResourceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Loads every sound once; a sound whose resource is missing is left out and stays silent.
     */
    public synchronized void init(Context context) {
        if (soundPool != null) {
            return;
        }
        resources = context.getResources();
        soundPool = new SoundPool.Builder().setMaxStreams(3)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .build();
        for (int i = 0; i < rawIds.size(); i++) {
            int raw = rawIds.valueAt(i);
            if (soundIds.indexOfKey(raw) >= 0) {
                continue;
            }
            try {
                soundIds.put(raw, soundPool.load(context, raw, 1));
            } catch (RuntimeException e) {
                AILog.e(TAG, "load sound failed, res:" + raw, e);
            }
        }
    }

    public synchronized void release() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
            soundIds.clear();
        }
    }

    public void onCallStarted() {
        inCall = true;
    }

    public void onCallEnded() {
        inCall = false;
    }

    public boolean isPromptEnabled() {
        return !inCall;
    }

    public boolean isEndPromptEnabled() {
        return !inCall;
    }

    public void playPrompt(int code) {
        play(code);
    }

    public void playSound(int code) {
        play(code);
    }

    public void playTip(int code) {
        play(code);
    }

    public void acquire(int code) {
        play(code);
    }

    public void trigger(int code) {
        play(code);
    }

    /**
     * Returns false when the code is unknown, init has not run or the sound did not load.
     */
    private synchronized boolean play(int code) {
        int raw = rawIds.get(code, 0);
        if (raw == 0 || soundPool == null || soundIds.indexOfKey(raw) < 0) {
            AILog.w(TAG, "no sound for code " + code);
            return false;
        }
        AILog.i(TAG, "play " + code + ": " + resources.getResourceEntryName(raw), LogLevel.RELEASE);
        return soundPool.play(soundIds.get(raw), 1f, 1f, 1, 0, 1f) != 0;
    }
}
