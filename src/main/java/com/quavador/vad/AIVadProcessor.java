/*
 * Reads engine callback strings as JSON and turns them into VadListener events. A "volume" field
 * goes straight to onRmsChanged. A "vad_status" field drives a small state machine in mVadState,
 * so repeated statuses fire no duplicate start or end events. reset returns the machine to its
 * initial state between sessions. Malformed JSON makes processVadCallback throw, while
 * isVadCallback just returns false.
 */
package com.quavador.vad;

import android.text.TextUtils;

import com.quavador.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * VAD 回调处理类
 * </p>
 *
 */
public class AIVadProcessor {

    public static final String TAG = AIVadProcessor.class.getSimpleName();

    public static final int VAD_IDLE = 0;
    public static final int VAD_START = 1;
    public static final int VAD_END = 2;
    public static final int VAD_UN_IDLE = -1;
    private static final String VAD_STATUS = "vad_status";
    private VadListener mListener;
    /**
     * VAD_UN_IDLE means that no idle status has been seen yet; start events cannot fire until one
     * arrives.
     */
    private int mVadState = VAD_UN_IDLE;

    private static final String VOLUME = "volume";

    public AIVadProcessor(VadListener listener) {
        mListener = listener;
    }

    /**
     * 处理vad回调信息
     *
     * @param result
     * @return 是否是vad回调
     */
    public boolean processVadCallback(String result) {
        boolean isVadResult = false;
        try {
            if (!TextUtils.isEmpty(result)) {
                JSONObject object = new JSONObject(result);
                // One message may carry both volume and status; each is handled independently.
                if (object.has(VOLUME)) {
                    double volume = object.getDouble(VOLUME);
                    mListener.onRmsChanged((float) volume);
                    isVadResult = true;
                }
                if (object.has(VAD_STATUS)) {
                    int status = object.getInt(VAD_STATUS);
                    // Idle only updates the state and logs; it never calls the listener.
                    if (status == VAD_IDLE) {
                        if (mVadState != VAD_IDLE) {
                            mVadState = VAD_IDLE;
                            Log.i(TAG, "vad_idle: " + System.currentTimeMillis());
                        }
                    } else if (status == VAD_START) {
                        // Start fires only from IDLE, so the status sequence 0, 1, 1, 2 yields one
                        // onVadStart and one onVadEnd, and a 1 received right after reset or an
                        // end is ignored.
                        if (mVadState == VAD_IDLE) {
                            mVadState = VAD_START;
                            mListener.onVadStart();
                            Log.i(TAG, "vad_start: " + System.currentTimeMillis());
                        }
                    } else if (status == VAD_END) {
                        // End fires after a start or directly after idle, but not from VAD_UN_IDLE
                        // or a previous end.
                        if (mVadState == VAD_START || mVadState == VAD_IDLE) {
                            mVadState = VAD_END;
                            Log.i(TAG, "vad_end: " + System.currentTimeMillis());
                            mListener.onVadEnd();
                        }
                    }
                    // Any vad_status value, even one not handled above, marks the message as a VAD
                    // result.
                    isVadResult = true;
                }
            }
        } catch (JSONException e) {
            // Unparseable non-empty input escapes as an unchecked exception, so callers must pass
            // well-formed JSON.
            throw new RuntimeException(e);
        }
        return isVadResult;
    }


    /**
     * 是否是vad回调
     * @param result vad回调结果
     * @return
     */
    public boolean isVadCallback(String result) {
        // Uses the same key test as processVadCallback but touches neither the listener nor the
        // state.
        try {
            if (!TextUtils.isEmpty(result)) {
                JSONObject object = new JSONObject(result);
                if (object.has(VOLUME) || object.has(VAD_STATUS)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    public void processWakeupVadCallback(String result) {
    }

    public void reset() {
        // Back to VAD_UN_IDLE, so an idle status is needed again before onVadStart can fire.
        mVadState = VAD_UN_IDLE;
    }
}
