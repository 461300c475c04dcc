/*
 * Shows a pop-up for a pushed location message and turns the driver's response into a voice-engine
 * command. showNaviMessage fills the content and nickname, shows the gesture tips and starts the
 * countdown of the tip view. A left key press or the end of the countdown both go through
 * dismissPrompt, which stops the countdown, hides the view and sends the ignore command to
 * SdsBrain. A right key press does the same but sends the navigate command. Each path also reports
 * the choice to CountlyTracker.
 */
package com.dorbevan.carrobot.ui.pushmsg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.PageConstants;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.bean.WeChatIncomingMsgInfo;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.countly.EventNameMapper;
import com.dorbevan.carrobot.event.TtsEvent;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.ui.wechat.WcHeaderImageView;
import com.dorbevan.carrobot.ui.wechat.WcMsgContentView;
import com.dorbevan.carrobot.ui.wechat.WeChatCommonGestureTipView;
import com.dorbevan.util.CountDownHelper;

/**
 * 消息推送界面
 */
public class PushMsgPromptView extends FrameLayout {

    private Context appContext;

    private ViewGroup rootLayout;
    private WcMsgContentView msgContentView;
    private WeChatCommonGestureTipView gestureTipView;
    private WcHeaderImageView headerImageView;

    /**
     * These strings go to SdsBrain verbatim as UI input and also serve as the tracking label, so
     * changing them changes what the voice side receives.
     */
    protected final String ignoreCommand = "忽略";
    protected final String naviCommand = "导航";

    private TextView nicknameView;

    /**
     * Inflating with this as the root attaches the layout directly under this frame, so the
     * findViewById lookups that follow search the inflated views.
     */
    public PushMsgPromptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        appContext = context.getApplicationContext();
        inflate(context, R.layout.wx_incoming_msg_pop_in_main_view, this);

        rootLayout = (ViewGroup) findViewById(R.id.rootView);
        nicknameView = (TextView) findViewById(R.id.wechat_nickname_textview);
        msgContentView = (WcMsgContentView) findViewById(R.id.wechat_msg_content_view);
        msgContentView.enableSenderName();
        gestureTipView = (WeChatCommonGestureTipView) findViewById(R.id.gesture_tip_view);
        // Registered once here, so every countdown started later through startCountDown ends in
        // dismissPrompt(true).
        gestureTipView.setOnCountDownFinishListener(new PromptCountDownListener());

        headerImageView = (WcHeaderImageView) findViewById(R.id.wechat_header_imageview);
        headerImageView.setImageResource(R.drawable.push_msg_icon);

    }


    /**
     * Left and right are acted on, but the event is still passed to the superclass, and its return
     * value, not a fixed true, tells the caller whether the key was consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                onIgnoreKey();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                onNaviKey();
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onEvent(TtsEvent event) {
    }

    // 左键 忽略
    private void onIgnoreKey() {
        dismissPrompt(false);
    }

    /**
     * Serves both the left key (false) and countdown expiry (true); the command sent is the same,
     * and only the isCountDown flag in the tracking report tells the two apart.
     */
    private void dismissPrompt(boolean isCountDown) {
        stopCountDown();
        setVisibility(View.GONE);
        SdsBrain.getInstance().sendUiInput(ignoreCommand);
        CountlyTracker.reportUiInput(isCountDown, PageConstants.PageIndicator.wechat, ignoreCommand, "fromOfficialAccountNaviConfirm");
    }

    // 右键 导航
    private void onNaviKey() {
        // Stopping the countdown first keeps it from firing dismissPrompt later and sending a
        // second, ignore command after navigation was chosen.
        stopCountDown();
        setVisibility(View.GONE);
        SdsBrain.getInstance().sendUiInput(naviCommand);
        CountlyTracker.reportUiAction(PageConstants.PageIndicator.wechat, naviCommand, "fromOfficialAccountNaviConfirm");
    }

    private void startCountDown() {
        gestureTipView.startDefaultCountDown();
        AILog.i("PushMsgPromptView", "startCountDown()");
    }

    public void stopCountDown() {
        gestureTipView.stopCountDown();
        AILog.i("PushMsgPromptView", "stopCountDown()");
    }

    private void showPromptViews() {
        // 显示左键忽略，右键导航
        gestureTipView.setStyle(R.style.WeChatNaviOrIgnoreGestureStyle);
        gestureTipView.setVisibility(VISIBLE);

        nicknameView.setVisibility(VISIBLE);
        msgContentView.setVisibility(VISIBLE);
        headerImageView.refreshBadgeVisibility();
    }

    /**
     * Order matters: the views are made visible and the content set before the countdown starts,
     * so the timeout only runs while the prompt is on screen. The location string resource becomes
     * both the sender name in the message info and the nickname text; naviInfo is the displayed
     * content.
     */
    public void showNaviMessage(String naviInfo, String message) {
        AILog.d("PushMsgPromptView", "naviMsgShow(), content:" + naviInfo);

        String appName = LauncherApplication.getAppContext().getString(R.string.location_msg);
        showPromptViews();
        WeChatIncomingMsgInfo weChatIncomingMsgInfo = WeChatIncomingMsgInfo.createNaviMsg(null, appName, naviInfo, null);
        showMsgInfo(weChatIncomingMsgInfo);
        nicknameView.setText(appName);
        startCountDown();
        CountlyTracker.reportEvent(EventNameMapper.buildEvent("WeChat", "officialAccountAddressCount"));
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    private void showMsgInfo(WeChatIncomingMsgInfo weChatIncomingMsgInfo) {
        msgContentView.showIncomingMsg(weChatIncomingMsgInfo);
        final TextView contentView = msgContentView.getWeChatContentTextView();
        // The line count is read in a posted runnable because a TextView reports 0 lines until it
        // has been laid out after the new text is set.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                logLineCount(contentView.getLineCount());
            }
        });
    }

    private void logLineCount(int lineCount) {
        AILog.d("PushMsgPromptView", "line count:" + lineCount);
    }

    /**
     * Only completion matters; per-second ticks are ignored, so no remaining-time text is updated
     * from here.
     */
    class PromptCountDownListener implements CountDownHelper.CountDownListener {
        @Override
        public void onSecondsChanged(int seconds) {
        }

        @Override
        public void onFinished(String extraLabel) {
            dismissPrompt(true);
        }
    }
}
