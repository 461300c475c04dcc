/*
 * A confirmation panel for leaving navigation, answered by D-pad keys, left or right gestures, or
 * a countdown that runs out. Each answer sends the confirm or cancel word to SdsBrain as UI input
 * and reports it to CountlyTracker. The countingDown flag tracks whether the gesture tip view's
 * countdown is active, so start, stop, pause and resume only act when that state fits.
 */
package com.dorbevan.carrobot.ui.navigation;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.PageConstants;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.ui.call.CallCommonGestureTipView;

public class NavigationExitConfirmView extends FrameLayout {
    /**
     * These words are both the UI input sent to SdsBrain and the labels reported for tracking.
     */
    protected final String cancelText = "取消";
    protected final String confirmText = "确定";
    private TextView confirmTextView;
    private boolean countingDown = false;
    private CallCommonGestureTipView gestureTipView;

    public NavigationExitConfirmView(Context context) {
        this(context, null);
    }

    public NavigationExitConfirmView(Context context, AttributeSet attrs) {
        // The layout is inflated here rather than in onFinishInflate, so the child views exist as
        // soon as the constructor returns.
        super(context, attrs);
        View.inflate(context, R.layout.view_navi_exit_confirm, this);
        confirmTextView = (TextView) findViewById(R.id.navi_exit_confirm_textview);
        gestureTipView = (CallCommonGestureTipView) findViewById(R.id.navi_exit_confirm_gesture_view);
        gestureTipView.setOnCountDownFinishListener(new CallCommonGestureTipView.CountDownFinishListener() {
            @Override
            public void onCountDownFinish(String str) {
                AILog.d("NavigationExitConfirmView", "finish count down ok");
                countingDown = false;
                SdsBrain.getInstance().sendUiInput(cancelText);
                CountlyTracker.reportUiInput(true, PageConstants.PageIndicator.navi, cancelText, "naviExitConfirm");
            }
        });
        gestureTipView.setGestureListener(new CallCommonGestureTipView.GestureListener() {
            @Override
            public void onRightClick() {
                NavigationExitConfirmView.this.confirmExit();
            }

            @Override
            public void onLeftClick() {
                NavigationExitConfirmView.this.cancelExitByKey();
            }
        });
    }

    public void setExitConfirmText(String confirmText) {
        if (!TextUtils.isEmpty(confirmText)) {
            confirmTextView.setText(confirmText);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Gesture hints are refreshed each time the panel becomes visible.
        if (visibility == VISIBLE) {
            gestureTipView.updateGestureVisibility();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                confirmExit();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_BACK:
                cancelExitByKey();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The countdown is stopped before sending, so the timer cannot also send a cancel later.
     */
    private void confirmExit() {
        stopCountDown();
        SdsBrain.getInstance().sendUiInput(confirmText);
        CountlyTracker.reportUiAction(PageConstants.PageIndicator.navi, confirmText,
                "naviExitConfirm");
    }

    private void cancelExitByKey() {
        cancelExit();
    }

    /**
     * Also stops any running countdown first, so a timeout cannot send a second cancel.
     */
    public void cancelExit() {
        stopCountDown();
        SdsBrain.getInstance().sendUiInput(cancelText);
        CountlyTracker.reportUiAction(PageConstants.PageIndicator.navi, cancelText, "naviExitConfirm");
    }

    /**
     * Ignored while already counting, so repeated calls don't restart the timer.
     */
    public void startCountDown() {
        if (!countingDown) {
            AILog.d("NavigationExitConfirmView", "startCountDown");
            countingDown = true;
            gestureTipView.startCountDown(null);
        }
    }

    public void stopCountDown() {
        if (countingDown) {
            AILog.d("NavigationExitConfirmView", "stopCountDown");
            countingDown = false;
            gestureTipView.stopCountDown();
        }
    }

    /**
     * Pause and resume act only while a countdown is active and leave countingDown unchanged, so
     * stopCountDown still works after a pause.
     */
    public void resumeCountDown() {
        if (countingDown) {
            AILog.d("NavigationExitConfirmView", "resumeCountDown");
            gestureTipView.resumeCountDown();
        }
    }

    public void pauseCountDown() {
        if (countingDown) {
            AILog.d("NavigationExitConfirmView", "pauseCountDown");
            gestureTipView.pauseCountDown();
        }
    }

}
