/*
 * Shows a call prompt with a left and a right action, each made of a tip text and an icon that
 * report clicks to a GestureListener, plus an optional eight-second countdown. The two-argument
 * constructor inflates the layout, binds the child views, applies a default style, and creates a
 * CountDownHelper. Its tick listener writes the remaining seconds into the counter of whichever
 * side the style enabled, and the right side wins when both are enabled. Styles come from
 * GestureTipAttr attributes and can be applied again with setStyle. The view shows arrows or a
 * voice icon depending on the Bluetooth LE connection, and hiding the view cancels the countdown.
 */
package com.dorbevan.carrobot.ui.call;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.bluetoothsync.le.BtLeCommServiceConnector;
import com.dorbevan.util.CountDownHelper;

public class CallCommonGestureTipView extends LinearLayout {

    private GestureListener gestureListener;
    private CountDownHelper countDownTimer;

    private ImageView operateIcon;
    private TextView leftTipText, rightTipText;
    private OperateLeftArrowView leftArrow;
    private OperateRightArrowView rightArrow;
    private ImageView leftIcon, rightIcon;
    private ImageView rightMaskIcon, leftMaskIcon;
    private TextView rightCountDownText, leftCountDownText;
    private ViewGroup rightPanel;

    private Context context;
    private AttributeSet attributeSet;

    private boolean rightCountDownEnabled = false;//是否启用右边倒数逻辑
    private boolean leftCountDownEnabled = false;//是否启用左边倒数逻辑

    /**
     * Only calls super: nothing is inflated, and every child view field, the context, the
     * attributes and countDownTimer stay null.
     */
    public CallCommonGestureTipView(Context context) {
        super(context);
    }

    public CallCommonGestureTipView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Kept so that setStyle can apply a new style against the same XML attributes.
        this.context = context;
        this.attributeSet = attrs;

        inflate(context, R.layout.call_common_gesture_tip_view, this);

        operateIcon = (ImageView) findViewById(R.id.operate_icon_imageview);

        rightArrow = (OperateRightArrowView) findViewById(R.id.view_gesture_right_arrow);
        leftArrow = (OperateLeftArrowView) findViewById(R.id.view_gesture_left_arrow);
        leftTipText = (TextView) findViewById(R.id.gesture_left_tip_textview);
        rightTipText = (TextView) findViewById(R.id.gesture_right_tip_textview);
        leftIcon=(ImageView) findViewById(R.id.gesture_left_icon);
        rightIcon=(ImageView) findViewById(R.id.gesture_right_icon);

        rightMaskIcon=(ImageView) findViewById(R.id.gesture_right_mask_icon);
        rightCountDownText = (TextView) findViewById(R.id.gesture_right_count_down_textview);
        leftMaskIcon=(ImageView) findViewById(R.id.gesture_left_mask_icon);
        leftCountDownText = (TextView) findViewById(R.id.gesture_left_count_down_textview);
        rightPanel=(ViewGroup) findViewById(R.id.gesture_right_panel);

        rightCountDownText.setText("8");
        // The style resource only supplies defaults; any GestureTipAttr values set in the XML
        // attrs take precedence over it.
        applyStyle(context, attrs, R.style.IncomingCallGestureStyle);

        // Created after applyStyle, which therefore must not touch countDownTimer.
        countDownTimer = new CountDownHelper();
        countDownTimer.setListener(new CountDownTickListener());
    }

    /**
     * With a connection, the voice icon is removed and each arrow shows its image but not its
     * arrow layout; without one, the voice icon is shown and the arrows turn INVISIBLE, so they
     * keep their space in the layout.
     */
    public void updateGestureVisibility() {
        if (BtLeCommServiceConnector.getInstance().isConnected()) {
            operateIcon.setVisibility(GONE);
            leftArrow.setArrowLayoutVisible(false);
            rightArrow.setArrowLayoutVisible(false);
            leftArrow.setArrowImageVisible(true);
            rightArrow.setArrowImageVisible(true);
            leftArrow.setVisibility(VISIBLE);
            rightArrow.setVisibility(VISIBLE);
        } else {
            operateIcon.setImageResource(R.drawable.ic_voic_on);
            operateIcon.setVisibility(VISIBLE);
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Uses the attributes captured at inflation, so XML values still override the new style; click
     * listeners are set again each time.
     */
    public void setStyle(int attrStyle) {
        applyStyle(context, attributeSet, attrStyle);
    }

    private void applyStyle(Context context, AttributeSet attrs, int attrStyle) {
        // Indices 0 to 6 read GestureTipAttr by position, so they must follow that styleable's
        // declaration order. By default the right panel is shown and both countdowns are off.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.GestureTipAttr, 0, attrStyle);
        String leftTip = array.getString(0);
        String  rightTip= array.getString(1);
        Drawable leftIcon=array.getDrawable(2);
        Drawable rightIcon=array.getDrawable(3);
        boolean  isShowRightPanel= array.getBoolean(4, true);
        boolean  rightCountDownEnabled= array.getBoolean(5,false);
        boolean  leftCountDownEnabled= array.getBoolean(6,false);

        leftTipText.setText(leftTip);
        rightTipText.setText(rightTip);
        this.leftIcon.setImageDrawable(leftIcon);
        this.rightIcon.setImageDrawable(rightIcon);
        rightPanel.setVisibility(isShowRightPanel? VISIBLE:GONE);
        this.rightCountDownEnabled=rightCountDownEnabled;
        this.leftCountDownEnabled =leftCountDownEnabled;
        rightMaskIcon.setVisibility(this.rightCountDownEnabled?VISIBLE:GONE);
        rightCountDownText.setVisibility(this.rightCountDownEnabled ?VISIBLE:GONE);
        leftMaskIcon.setVisibility(this.leftCountDownEnabled?VISIBLE:GONE);
        leftCountDownText.setVisibility(this.leftCountDownEnabled ?VISIBLE:GONE);

        // Each click handler reads gestureListener only when it fires, so setGestureListener can
        // be called before or after the style is applied.
        leftTipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gestureListener != null) {
                    gestureListener.onLeftClick();
                }
            }
        });

        this.leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gestureListener != null) {
                    gestureListener.onLeftClick();
                }
            }
        });

        rightTipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gestureListener != null) {
                    gestureListener.onRightClick();
                }
            }
        });
        this.rightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gestureListener != null) {
                    gestureListener.onRightClick();
                }
            }
        });

        // Runs after the flags above are stored, so the reset hits the newly enabled side.
        resetCountDownText();
        updateGestureVisibility();
        // Recycled only after every value has been read, because the array cannot be used
        // afterwards.
        array.recycle();
    }

    public String getLeftTip() {
        return (String) leftTipText.getText();
    }

    public String getRightTip() {
        return (String) rightTipText.getText();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Any value other than VISIBLE, which means INVISIBLE or GONE, cancels a running
        // countdown.
        if (visibility == VISIBLE) {
            updateGestureVisibility();
        } else {
            stopCountDown();
        }
    }

    /**
     * Writes "8" to one side only, the right side if it is enabled, otherwise the left side; with
     * neither enabled, nothing changes.
     */
    public void resetCountDownText(){
        if(rightCountDownEnabled){
            rightCountDownText.setText("8");
        } else if(leftCountDownEnabled){
            leftCountDownText.setText("8");
        }
    }

    /** 开始计时，计时结束会触发finish回调方法
     * @param key 接口回调时，透传此key
     */
    public void startCountDown(String key) {
        countDownTimer.setNotifyOnCancel(false);
        // 8000 ms matches the "8" shown at the start; the same key is handed back through
        // onFinished.
        countDownTimer.startCountDownWithKey(key,8000);
        if(rightCountDownEnabled){
            rightCountDownText.setText("8");
        } else if(leftCountDownEnabled){
            leftCountDownText.setText("8");
        }
    }

    public void stopCountDown() {
        countDownTimer.cancelCountDown();
    }

    public void pauseCountDown() {
        countDownTimer.pauseCountDown();
    }

    public void resumeCountDown() {
        countDownTimer.resumeCountDown();
    }

    public void setGestureListener(GestureListener listener) {
        this.gestureListener = listener;
    }

    /**
     * May stay null, and onFinished checks for that before calling it.
     */
    private CountDownFinishListener countDownListener;

    public void setOnCountDownFinishListener(CountDownFinishListener listener) {
        this.countDownListener = listener;
    }

    /**
     * Inner class, so each callback reads the current enabled flags and views of this tip view.
     */
    private class CountDownTickListener implements CountDownHelper.CountDownListener {

        @Override
        public void onSecondsChanged (int secondsRemain){
            if(rightCountDownEnabled){
                rightCountDownText.setText(secondsRemain+"");
            } else if(leftCountDownEnabled){
                leftCountDownText.setText(secondsRemain+"");
            }
        }

        @Override
        public void onFinished (String key){
            AILog.d("CommonGestureTipView", "CountDown Timer finish!");
            if(rightCountDownEnabled){
                rightCountDownText.setText("0");
            } else if(leftCountDownEnabled){
                leftCountDownText.setText("0");
            }
            if (countDownListener != null) {
                countDownListener.onCountDownFinish(key);
            }
        }
    }

    public interface GestureListener {
        public void onLeftClick();

        public void onRightClick();
    }

    public interface CountDownFinishListener {
        public void onCountDownFinish(String key);
    }
}
