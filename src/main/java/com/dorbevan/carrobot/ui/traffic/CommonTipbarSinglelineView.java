/*
 * Single-line tip bar that pairs a text line with a gesture tip child view, and turns D-pad keys
 * and countdown expiry into UI input for SdsBrain. After inflation it looks up both children,
 * applies a default style and registers a finish listener on the child's countdown. When that
 * countdown ends, the view clears its counting flag, sends the cancel text and then notifies the
 * external finish listener. Start, stop, pause and resume are gated by the counting flag, so pause
 * and resume do nothing until startCountDown has run.
 */
package com.dorbevan.carrobot.ui.traffic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.ui.wechat.WeChatCommonGestureTipView;
import com.dorbevan.util.CountDownHelper;

/**
 * 公用的单行提示条，带倒计时
 */
public class CommonTipbarSinglelineView extends RelativeLayout {
    private static final String logTag = CommonTipbarSinglelineView.class.getSimpleName();
    private TextView tipTextView;
    private WeChatCommonGestureTipView gestureTipView;
    /**
     * Optional; while null, countdown expiry only sends the cancel input.
     */
    private CountDownFinishListener countDownListener;

    protected final String cancelText = "取消";
    protected final String confirmText = "确定";

    /**
     * True from startCountDown until stopCountDown or expiry, and still true while paused, which
     * is what lets resumeCountDown forward.
     */
    private boolean counting = false;

    public CommonTipbarSinglelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonTipbarSinglelineView(Context context) {
        this(context, null);
    }

    /**
     * 设置倒计时结束的监听
     * @param listener
     */
    public void setCountDownFnishListener(CountDownFinishListener listener) {
        countDownListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // All child lookups and the default style happen here, so setStyle, setContent and the
        // countdown methods need the inflated layout to hold both ids and must not be called
        // before inflation finishes.
        tipTextView = (TextView) findViewById(R.id.comm_tipbar_textview);
        gestureTipView = (WeChatCommonGestureTipView) findViewById(R.id.comm_gesture_view);
        gestureTipView.setOnCountDownFinishListener(new CountDownHelper.CountDownListener() {

            @Override
            public void onSecondsChanged(int remainSecond) {

            }

            @Override
            public void onFinished(String tag) {
                AILog.d(logTag, "finish count down ok");
                counting = false;
                // Expiry is handled like a left-key cancel: the cancel text goes out before the
                // external listener runs.
                cancel();
                if (countDownListener != null) {
                    countDownListener.onCountDownFinish();
                }
            }
        });

        // 设置默认类型
        setStyle(R.style.TrafficToNaviConfirmOrIgnoreGestureStyle);
    }

    /**
     * 按样式资源设定样式
     * @param styleType
     */
    public void setStyle(int styleType) {
        gestureTipView.setStyle(styleType);
    }

    public void setContent(int contentRes) {
        tipTextView.setText(contentRes);
    }

    public void setContent(String content) {
        tipTextView.setText(content);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only this parent's visibility changes, so the child's own setVisibility override never
        // runs; refreshing here keeps its icons matched to the current Bluetooth connection.
        if (visibility == View.VISIBLE) {
            gestureTipView.refreshIcons();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                confirm();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                handleLeftKey();
                break;
            default:
                break;
        }

        // The key still reaches the superclass after the input is sent, so the return value is
        // whatever the default handling gives.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 确定,触发音箱指令
     */
    private void confirm() {
        SdsBrain.getInstance().sendUiInput(confirmText);
    }

    /**
     * 左键，取消
     */
    private void handleLeftKey() {
        cancel();
    }

    /**
     * 取消 触发音箱指令
     */
    private void cancel() {
        SdsBrain.getInstance().sendUiInput(cancelText);
    }

    /**
     * 开始倒计时
     */
    public void startCountDown() {
        if (!counting) {
            AILog.d(logTag, "startCountDown");
            counting = true;

            // A null key makes the child run its 15-second default duration.
            gestureTipView.startCountDown(null);
        }
    }

    /**
     * 终止倒计时
     */
    public void stopCountDown() {
        if (counting) {
            AILog.d(logTag, "stopCountDown");
            counting = false;

            gestureTipView.stopCountDown();
        }
    }

    /**
     * 恢复倒计时
     */
    public void resumeCountDown() {
        // Forwards only while a countdown is started and has not been stopped or finished; a
        // paused countdown still counts as running.
        if (counting) {
            AILog.d(logTag, "resumeCountDown");
            gestureTipView.resumeCountDown();
        }
    }

    /**
     * 暂停倒计时
     */
    public void pauseCountDown() {
        if (counting) {
            AILog.d(logTag, "pauseCountDown");
            gestureTipView.pauseCountDown();
        }
    }

    public interface CountDownFinishListener {
        void onCountDownFinish();
    }
}
