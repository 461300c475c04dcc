/*
 * Shows an upgrade prompt whose answer is sent as text to SdsBrain, followed by a StateEvent(true)
 * on EventBus and a CountlyTracker report. Confirming, by a right gesture or DPAD_RIGHT, goes
 * ahead only when UpgradeServiceConnector reports enough space, and otherwise postpones and shows
 * an alert; left gestures, DPAD_LEFT, DPAD_UP and BACK postpone. The gesture view's countdown also
 * postpones when it finishes. countingDown guards startCountDown and stopCountDown so each acts
 * only on a state change, and gesture listeners are attached only while the view is visible.
 */
package com.dorbevan.carrobot.ui.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.dorbevan.carrobot.event.StateEvent;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.ui.call.CallCommonGestureTipView;
import com.dorbevan.carrobot.upgrade.UpgradeServiceConnector;

import de.greenrobot.event.EventBus;

/**
 * 版本更新确认界面
 * 
 */
public class VersionUpdateConfirmView extends FrameLayout {
    /**
     * These exact strings are the input sent to SdsBrain and the label reported to CountlyTracker.
     */
    protected final String laterButtonText = "稍后下载";
    protected final String nowButtonText = "立即下载";

    /** 版本信息文本 */
    private TextView versionText;
    /** 手势提醒 */
    private CallCommonGestureTipView gestureView;
    
    /**是否正在倒计时*/
    private boolean countingDown = false;

    public VersionUpdateConfirmView(Context context) {
        this(context, null);
    }

    public VersionUpdateConfirmView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // inflate adds view_update_confirm as children of this frame, so the findViewById calls
        // below search it.
        inflate(context, R.layout.view_update_confirm, this);

        versionText = (TextView) findViewById(R.id.version_update_textview);
        gestureView = (CallCommonGestureTipView) findViewById(R.id.version_update_gesture_view);

        bindGestureListeners();
    }

    public void setVersionText(String text) {
        if (!TextUtils.isEmpty(text))
            versionText.setText(text);
    }

    public void onShown() {
    }

    public void onHidden() {
    }

    @Override
    public void setVisibility(int visibility) {
        // Ignores repeated calls with the current visibility, so no redundant log or visibility
        // pass happens.
        if (getVisibility() != visibility)  {
            super.setVisibility(visibility);
            AILog.d("VersionUpdateConfirmView", "setVisibility " + visibility);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // onVisibilityChanged also fires for ancestor changes, so hiding a parent detaches the
        // listeners too.
        if (visibility == View.VISIBLE) {
            if (gestureView != null)
                bindGestureListeners();
        } else {
            if (gestureView != null) {
                gestureView.setOnCountDownFinishListener(null);
                gestureView.setGestureListener(null);
            }

        }
    }

    private void bindGestureListeners() {
        gestureView.setOnCountDownFinishListener(new CallCommonGestureTipView.CountDownFinishListener() {
            @Override
            public void onCountDownFinish(String key) {
                AILog.d("VersionUpdateConfirmView", "finish count down ok");
                // Clears the flag without calling gestureView.stopCountDown, so a later
                // startCountDown can run again.
                countingDown = false;
                SdsBrain.getInstance().sendUiInput(laterButtonText);
                EventBus.getDefault().post(new StateEvent(true));
                // This path reports through reportUiInput with true, while the button paths use
                // reportUiAction.
                CountlyTracker.reportUiInput(true, PageConstants.PageIndicator.main, laterButtonText, "VersionUpgradeCancel");
            }
        });
        gestureView.setGestureListener(new CallCommonGestureTipView.GestureListener() {
            @Override
            public void onRightClick() {
                onConfirmRequested();
            }

            @Override
            public void onLeftClick() {
                onPostponeRequested();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            onConfirmRequested();
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_BACK:
            onPostponeRequested();
            break;

        default:
            break;
        }

        // The key is passed to the superclass even after it was handled here, and that result is
        // returned.
        return super.onKeyDown(keyCode, event);
    }

    private void confirmUpgrade() {
        stopCountDown();
        SdsBrain.getInstance().sendUiInput(nowButtonText);
        EventBus.getDefault().post(new StateEvent(true));
        CountlyTracker.reportUiAction(PageConstants.PageIndicator.main,nowButtonText, "VersionUpgradeOk");
    }
    
    private void onPostponeRequested() {
        postponeUpgrade();
    }

    private void onConfirmRequested() {
        // Without enough space, postponing first stops the countdown and answers later before the
        // alert appears; the OK button only dismisses it.
        if(UpgradeServiceConnector.getInstance().hasEnoughSpace()) {
            confirmUpgrade();
        } else {
            onPostponeRequested();
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.upgrade_alarm)
                    .setPositiveButton(R.string.gesture_tip_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    public void postponeUpgrade() {
        stopCountDown();
        SdsBrain.getInstance().sendUiInput(laterButtonText);
        EventBus.getDefault().post(new StateEvent(true));
        CountlyTracker.reportUiAction(PageConstants.PageIndicator.main,laterButtonText, "VersionUpgradeCancel");
    }

    public void startCountDown() {
        // Keeps a second call from restarting a countdown that is already running.
        if (!countingDown) {
            AILog.d("VersionUpdateConfirmView", "startCountDown");
            countingDown = true;
            gestureView.startCountDown(null);
        }
    }

    public void stopCountDown() {
        // Only calls into the gesture view when a countdown was started here.
        if (countingDown) {
            AILog.d("VersionUpdateConfirmView", "stopCountDown");
            countingDown = false;
            gestureView.stopCountDown();
        }
    }

    public void refreshGestureView(boolean state) {
        // Null-checked like onVisibilityChanged; gestureView comes from findViewById on the
        // inflated layout.
        if (gestureView != null) {
            gestureView.updateGestureVisibility();
        }
    }
}
