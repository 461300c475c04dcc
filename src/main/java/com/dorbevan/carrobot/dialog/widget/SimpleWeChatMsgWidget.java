/*
 * Popup view for one incoming WeChat message and the voice-reply flow around it. Callers drive it
 * through the WeChatMsgView methods. onStateChanged first rejects states it does not draw, then
 * resets every child with hideAll and turns back on only what the new state needs. showIncomingMsg
 * and showAsrResult fill the nickname and content areas, and the last speech-recognition result is
 * kept so updateGestureTip can tell audio replies apart. A tap on the root view sends a voice
 * order chosen from WeChatManager's current state.
 */
package com.dorbevan.carrobot.dialog.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.bean.WeChatAsrRealBackInfo;
import com.dorbevan.carrobot.bean.WeChatIncomingMsgInfo;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.countly.EventNameMapper;
import com.dorbevan.carrobot.ui.screen.BaseWeChatScreenView;
import com.dorbevan.carrobot.ui.screen.manager.WeChatManager;
import com.dorbevan.carrobot.ui.screen.manager.WeChatManager.WcUIState;
import com.dorbevan.carrobot.ui.wechat.WcHeaderImageView;
import com.dorbevan.carrobot.ui.wechat.WcMsgContentView;
import com.dorbevan.carrobot.ui.wechat.WeChatCommonGestureTipView;

public class SimpleWeChatMsgWidget extends BaseWeChatScreenView implements WeChatMsgView {

    /**
     * The last result passed to showAsrResult; it stays null until the first one, and while it is
     * null updateGestureTip does nothing.
     */
    private WeChatAsrRealBackInfo currentAsrInfo;

    public SimpleWeChatMsgWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        appContext = context.getApplicationContext();

        // Inflates the layout with this view as its parent, so the findViewById lookups below
        // search the inflated children.
        View.inflate(context, R.layout.wx_incoming_msg_pop_in_main_view, this);

        rootView = (ViewGroup) findViewById(R.id.rootView);
        rootView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While a reply is being dictated a tap sends "退出"; in every other state
                        // it sends "忽略".
                        WcUIState state = WeChatManager.getInstance(LauncherApplication.getContext()).getCurrentState();
                        if (state == WcUIState.ST_WXCONT_INPUT) {
                            performOrder("退出");
                        } else {
                            performOrder("忽略");
                        }
                    }
                }
        );
        nicknameView = (TextView) findViewById(R.id.wechat_nickname_textview);
        msgContentView = (WcMsgContentView) findViewById(R.id.wechat_msg_content_view);
        msgContentView.enableSenderName();

        gestureTipView = (WeChatCommonGestureTipView) findViewById(R.id.gesture_tip_view);

        headerImageView = (WcHeaderImageView) findViewById(R.id.wechat_header_imageview);
        // Starts with the WeChat notice icon; the input states replace it with the voice tip
        // image.
        headerImageView.setImageResource(R.drawable.ic_notic_wechat);

        sendingProgress = (ProgressBar) findViewById(R.id.wechat_sending_progress);
    }

    private void hideAll() {
        AILog.d("SimpleWeChatMsgWidget", "hideAll()");
        // hideAll sets the starting point for every state. The nickname goes INVISIBLE and keeps
        // its space in the layout, while content and progress go GONE. The tip view is enabled
        // again because ST_WAITING_SND_RESULT disables it.
        nicknameView.setVisibility(View.INVISIBLE);

        gestureTipView.setVisibility(View.INVISIBLE);
        gestureTipView.setEnabled(true);

        msgContentView.setVisibility(View.GONE);

        sendingProgress.setVisibility(View.GONE);

        headerImageView.hideBadge();
    }

    @Override
    public void onStateChanged(WcUIState state, Object args) {
        // Only these eight states are drawn; any other state is logged and returns before hideAll,
        // leaving the view as it was.
        switch (state) {
            case ST_WX_SHOW:
            case ST_NAVI_CONFIRM:
            case ST_TTS_TXT_CONFIRM:
            case ST_TTS_AUDIO_CONFIRM:
            case ST_REPLY_CONFIRM:
            case ST_WXCONT_INPUT:
            case ST_WAITING_SND_ORDER:
            case ST_WAITING_SND_RESULT:
                break;
            default:
                AILog.w("SimpleWeChatMsgWidget", "unconcerned state:" + state + " in current screen, return");
                return;
        }

        AILog.d("SimpleWeChatMsgWidget", "onStateChanged(), state:" + state);

        // The reset comes first, so each case below only has to turn on its own views.
        hideAll();

        switch (state) {
            case ST_WX_SHOW: {
                // hideAll has already hidden the tip; in this state the message shows with no
                // gesture tip.
                gestureTipView.setVisibility(View.INVISIBLE);

                nicknameView.setVisibility(View.VISIBLE);
                msgContentView.setVisibility(View.VISIBLE);

                headerImageView.refreshBadgeVisibility();
                break;
            }
            // The three confirm states differ only in the gesture style they load, and the two TTS
            // states share one style.
            case ST_NAVI_CONFIRM: {
                gestureTipView.setStyle(R.style.WeChatNaviOrIgnoreGestureStyle);
                gestureTipView.setVisibility(View.VISIBLE);

                nicknameView.setVisibility(View.VISIBLE);
                msgContentView.setVisibility(View.VISIBLE);

                headerImageView.refreshBadgeVisibility();
                break;
            }
            case ST_TTS_TXT_CONFIRM: {
                gestureTipView.setStyle(R.style.WeChatTTSOrIgnoreGestureStyle);
                gestureTipView.setVisibility(View.VISIBLE);

                nicknameView.setVisibility(View.VISIBLE);
                msgContentView.setVisibility(View.VISIBLE);
                headerImageView.refreshBadgeVisibility();
                break;
            }
            case ST_TTS_AUDIO_CONFIRM: {
                gestureTipView.setStyle(R.style.WeChatTTSOrIgnoreGestureStyle);
                gestureTipView.setVisibility(View.VISIBLE);

                nicknameView.setVisibility(View.VISIBLE);
                msgContentView.setVisibility(View.VISIBLE);

                headerImageView.refreshBadgeVisibility();
                break;
            }
            case ST_REPLY_CONFIRM: {
                gestureTipView.setStyle(R.style.WeChatReplyOrIgnoreGestureStyle);
                gestureTipView.setVisibility(View.VISIBLE);

                nicknameView.setVisibility(View.VISIBLE);
                msgContentView.setVisibility(View.VISIBLE);
                headerImageView.refreshBadgeVisibility();
                break;
            }
            // An empty result at 0 clears any earlier dictation and becomes currentAsrInfo. The
            // nickname stays hidden while input is shown, and the tracking event is reported each
            // time this state is entered.
            case ST_WXCONT_INPUT: {

                // Tip1: 初始化语音识别显示
                showAsrResult(new WeChatAsrRealBackInfo(0, WeChatAsrRealBackInfo.Type.REC, ""));

                gestureTipView.setStyle(R.style.WeChatSendOrRewriteGestureStyle);
                gestureTipView.setVisibility(View.VISIBLE);

                msgContentView.setVisibility(View.VISIBLE);
                headerImageView.setImageResource(R.drawable.wc_input_voice_tip_img);
                CountlyTracker.reportEvent(EventNameMapper.buildEvent("WeChat", "wc.reply.count"));
                break;
            }
            case ST_WAITING_SND_ORDER: {

                gestureTipView.setStyle(R.style.WeChatSendOrRewriteGestureStyle);
                gestureTipView.setVisibility(View.VISIBLE);

                msgContentView.setVisibility(View.VISIBLE);
                headerImageView.setImageResource(R.drawable.wc_input_voice_tip_img);
                break;
            }
            // While sending, the tip stays visible with the previous state's style but is
            // disabled, and the progress bar appears.
            case ST_WAITING_SND_RESULT:
                gestureTipView.setVisibility(View.VISIBLE);
                gestureTipView.setEnabled(false);

                msgContentView.setVisibility(View.VISIBLE);

                sendingProgress.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void showAsrResult(WeChatAsrRealBackInfo weChatAsrRealInfo) {
        // Saved before it is shown, so updateGestureTip can check isAudio on the latest result.
        currentAsrInfo = weChatAsrRealInfo;
        msgContentView.showAsrResult(weChatAsrRealInfo);
        final TextView contentView = msgContentView.getWeChatContentTextView();
        // Posted to the text view so the line count is read after the new text has been laid out.
        contentView.post(new Runnable() {

            @Override
            public void run() {
                logLineCount(contentView.getLineCount());
            }

        });

    }

    @Override
    public void showIncomingMsg(WeChatIncomingMsgInfo weChatIncomingMsgInfo) {
        String nick = weChatIncomingMsgInfo.getNickName();
        // Any nickname containing "wxid", e.g. "wxid_abc", is shown as "未知用户".
        if (nick.indexOf("wxid") >= 0) {
            nick = "未知用户";
        }
        nicknameView.setText(nick);
        msgContentView.showIncomingMsg(weChatIncomingMsgInfo);

        final TextView contentView = msgContentView.getWeChatContentTextView();
        contentView.post(new Runnable() {

            @Override
            public void run() {
                logLineCount(contentView.getLineCount());
            }

        });

    }

    private void logLineCount(int lineCount) {
        AILog.d("SimpleWeChatMsgWidget", "line count:" + lineCount);
    }

    @Override
    public void setBadgeCount(int count) {
        headerImageView.setBadgeCount(count);
    }

    @Override
    public void updateGestureTip(WcUIState state, int msgIndex) {
        // The countdown text changes only while waiting for the send order with an audio result;
        // with any other state, or with a text or missing result, the call does nothing.
        if ((state == WcUIState.ST_WAITING_SND_ORDER)
                && (currentAsrInfo != null)
                && (currentAsrInfo.isAudio())
                ) {
            gestureTipView.updateCountDownText(false, msgIndex);
        }
    }

    @Override
    public void notifyViewFocus(boolean flag) {
        // The base class handles focus first and the tip icons are redrawn after it; the null
        // check lets this run while the tip view is unset.
        super.notifyViewFocus(flag);
        if (gestureTipView != null) {
            gestureTipView.refreshIcons();
        }
    }

    /**
     * Child views found once in the constructor and reused on every state change.
     */
    private Context appContext;
    private ViewGroup rootView;
    private TextView nicknameView;
    private WcMsgContentView msgContentView;
    private WeChatCommonGestureTipView gestureTipView;
    private WcHeaderImageView headerImageView;
    private ProgressBar sendingProgress;
}
