/*
 * Reusable gesture tip bar with left and right text hints, two direction arrows and an operate
 * icon, configured from a style resource and carrying its own countdown. applyStyle reads both
 * hints and colours from the style, then refreshIcons shows either the arrows (Bluetooth input
 * device connected) or the operate icon (not connected). Taps on a hint are routed by its
 * displayed text in dispatchTip to the matching SdsSampleMessages or SdsBrain call, and a tap on
 * the icon sends an enter-input click. Countdown calls forward to one CountDownHelper created in
 * the constructor.
 */
package com.dorbevan.carrobot.ui.wechat;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.bluetoothsync.le.BtLeCommServiceConnector;
import com.dorbevan.carrobot.dialog.widget.CallPresenter;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.ui.screen.manager.WeChatManager;
import com.dorbevan.util.CountDownHelper;

/**
 * 公用的提示信息控件,新增3种功能:
 * 1. 通过attr来限制多样式
 * 2. 自带倒计时功能
 * 3. 增加虚拟点击功能，与蓝牙功能一致
 * 
 */
public class WeChatCommonGestureTipView extends FrameLayout implements View.OnClickListener {
    private TextView leftTextView;
    private ImageView leftArrow;
    private TextView rightTextView;
    private ImageView rightArrow;
    private ImageView operateIcon;

    private CountDownHelper countDownHelper;

    private Context context;
    /**
     * Kept so setStyle can read the same XML attributes again later with a different default
     * style.
     */
    private AttributeSet attributeSet;

    /**
     * Plain hint texts with no countdown suffix; updateCountDownText appends to these rather than
     * to the displayed text, so repeated updates don't stack suffixes.
     */
    private String leftTip = null;
    private String rightTip = null;

    public WeChatCommonGestureTipView(Context context) {
        this(context, null);
    }

    public WeChatCommonGestureTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        attributeSet = attrs;
        View.inflate(context, R.layout.wx_gesture_view, this);

        operateIcon = (ImageView) findViewById(R.id.operate_icon_imageview);
        leftTextView = (TextView) findViewById(R.id.wx_gesture_left_textview);
        leftArrow = (ImageView) findViewById(R.id.wx_gesture_left_imageview);
        rightTextView = (TextView) findViewById(R.id.wx_gesture_right_textview);
        rightArrow = (ImageView) findViewById(R.id.wx_gesture_right_imageview);

        // Created unconditionally, so the null checks in the countdown methods always pass within
        // this class.
        countDownHelper = new CountDownHelper();

        leftTextView.setOnClickListener(this);
        rightTextView.setOnClickListener(this);
        operateIcon.setOnClickListener(this);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            refreshIcons();
        }
    }

    public void refreshIcons() {
        // Connected: the arrows replace the operate icon. Not connected: the icon shows and the
        // arrows become INVISIBLE, keeping their layout space.
        if (BtLeCommServiceConnector.getInstance().isConnected()) {
            operateIcon.setVisibility(View.GONE);

            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.VISIBLE);

            leftArrow.setImageResource(R.drawable.inputdev_left_arrow);
            rightArrow.setImageResource(R.drawable.inputdev_right_arrow);

        } else { // 未连接蓝牙设备
            operateIcon.setImageResource(R.drawable.ic_main_mic_wakeup);
            operateIcon.setVisibility(View.VISIBLE);
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 设置一个样式值
     * @param styleType
     */
    public void setStyle(int styleType) {
        applyStyle(context, attributeSet, styleType);
    }

    private void applyStyle(final Context context, AttributeSet attributeSet, int defStyle) {
        // With defStyleAttr 0, attributes set in XML take precedence over values from defStyle.
        final TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.WeChatGestureTipAttr, 0, defStyle);
        // Indexes 0 to 3 follow the attribute order in the styleable: left text, right text, left
        // colour, right colour; reordering the styleable changes which value each index reads.
        leftTip = a.getString(0);
        rightTip = a.getString(1);
        // Missing colours fall back to the app's white text colour.
        int leftTextColor = a.getColor(2, getResources()
            .getColor(R.color.text_white_color));
        int rightTextColor = a.getColor(3, getResources()
            .getColor(R.color.text_white_color));

        AILog.d("WeChatCommonGestureTipView", "leftTip:" + leftTip + "  rightTip:" + rightTip);

        // When a device is connected, the refreshIcons call below overrides these settings and
        // shows both arrows.
        if (TextUtils.isEmpty(leftTip)) {
            leftArrow.setVisibility(View.GONE);
        } else {
            leftArrow.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(rightTip)) {
            rightArrow.setVisibility(View.GONE);
        } else {
            rightArrow.setVisibility(View.VISIBLE);
        }

        leftTextView.setText(leftTip);
        leftTextView.setTextColor(leftTextColor);

        rightTextView.setText(rightTip);
        rightTextView.setTextColor(rightTextColor);

        refreshIcons();

        // Recycled after the last read; the TypedArray must not be used after this.
        a.recycle();
    }

    public void updateCountDownText(boolean isLeft, int remainSecs) {
        // For example, remainSecs 9 shows the stored hint followed by (9).
        String remain = " (" + remainSecs + ")";

        if (isLeft) {
            leftTextView.setText(leftTip + remain);
        } else {
            rightTextView.setText(rightTip + remain);
        }
    }

    /**
     * 设置倒计时结束后触发的监听
     * @param l
     */
    public void setOnCountDownFinishListener(CountDownHelper.CountDownListener l) {
        if (countDownHelper != null) {
            countDownHelper.setListener(l);
        }
    }

    public void startDefaultCountDown() {
        // 15000 ms is the same 15-second default that startCountDown uses.
        startCountDownWithDuration(null, 15000);
    }

    /**
     * 开始一个key的倒计时，如果没有设定值，默认15s
     * @param eventKey
     */
    public void startCountDown(String eventKey) {
        startCountDownWithDuration(eventKey, 15000);
    }

    /**
     * 设定开始key的倒计时
     * @param eventKey
     * @param durationMillis
     */
    public void startCountDownWithDuration(String eventKey, int durationMillis) {
        if (countDownHelper != null) {
            // Every start method ends here; only startCountDownWithDuration lets the caller choose
            // a length other than 15000 ms.
            countDownHelper.startCountDownWithKey(eventKey, durationMillis);
        }
    }

    public void stopCountDown() {
        if (countDownHelper != null) {
            countDownHelper.cancelCountDown();
        }
    }

    public void pauseCountDown() {
        if (countDownHelper != null) {
            countDownHelper.pauseCountDown();
        }
    }

    public void resumeCountDown() {
        if (countDownHelper != null) {
            countDownHelper.resumeCountDown();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(leftTextView)) {
            // Routing uses whatever text the view currently shows, so that text decides the
            // action.
            dispatchTip(leftTextView.getText().toString());
        } else if (v.equals(rightTextView)) {
            dispatchTip(rightTextView.getText().toString());
        } else if (v.equals(operateIcon)) {
            SdsBrain.getInstance().sendEnterInputClick();
        }
    }

    /**
     * 根据text触发不同的voicehandler,与蓝牙保持一致
     * @param text
     */
    private void dispatchTip(final String text) {
        // Checked in order and the first matching hint wins; text that matches none is sent
        // unchanged as UI input.
        if (TextUtils.equals(text, getResources().getString(R.string.gesture_tip_ignore))) {
            SdsSampleMessages.onIgnoreRecognized();
        } else if (TextUtils.equals(text, getResources().getString(R.string.gesture_tip_playtts))) {
            SdsSampleMessages.onBroadcastRecognized();
        } else if (TextUtils.equals(text, getResources().getString(R.string.gesture_tip_send))) {
            // Send and rewrite act only while the manager reports the waiting-for-send-order
            // state; in any other state the tap does nothing.
            WeChatManager.WcUIState state = WeChatManager.getInstance(LauncherApplication.getAppContext()).getCurrentState();
            if (state == WeChatManager.WcUIState.ST_WAITING_SND_ORDER) {
                SdsSampleMessages.onSendRecognized();
            }
        } else if (TextUtils.equals(text, getResources().getString(R.string.gesture_tip_reply))) {
            SdsSampleMessages.onReplyRecognized();
        } else if (TextUtils.equals(text, getResources().getString(R.string.gesture_tip_rewrite))) {
            WeChatManager.WcUIState state = WeChatManager.getInstance(LauncherApplication.getAppContext()).getCurrentState();
            if (state == WeChatManager.WcUIState.ST_WAITING_SND_ORDER) {
                SdsSampleMessages.onRepeatRecognized();
            }
        } else if (TextUtils.equals(text, getResources().getString(R.string.gesture_next_music))) { // 下一首
            SdsSampleMessages.playNextSong();
        } else if (TextUtils.equals(text, getResources().getString(R.string.gesture_next_channel))) { // 换台
            SdsSampleMessages.changeChannel();
        } else if (TextUtils.equals(text, "取消")) { // 取消
            SdsBrain.getInstance().sendUiInput(text);
        } else if (TextUtils.equals(text, "确定")) { // 确定
            SdsBrain.getInstance().sendUiInput(text);
        }else if (TextUtils.equals(text, "呼叫") || text.contains("呼叫")) {
            SdsBrain.getInstance().sendUiInput("呼叫");
            CallPresenter.getInstance().dismissCallScreen();
        }  else {
            SdsBrain.getInstance().sendUiInput(text);
        }
    }

}
