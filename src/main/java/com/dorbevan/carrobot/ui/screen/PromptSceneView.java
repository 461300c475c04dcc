/*
 * A voice-assistant prompt screen that shows hints for the current page and mirrors recorder
 * state. onCreateView inflates a compact layout when the triggering action is VIEW_CALLIN,
 * VIEW_CALLOUT, VIEW_MISSCALL, VIEW_WECHAT, VIEW_NAVI or VIEW_TRAFFIC while navigation runs, and a
 * full-screen layout otherwise. It then builds one prompt object per page, all sharing a single
 * CommonPromptView, and registers with PromptManager. PromptManager callbacks either forward
 * recorder events to the shared record tip view or show one prompt and store it as activePrompt,
 * which remote-control keys and focus changes then act on. A preference listener, active while
 * attached, refreshes the tips, and onDestroy releases the prompts and unregisters.
 */
package com.dorbevan.carrobot.ui.screen;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.view.ToastUtils;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.bluetoothsync.le.BtLeCommServiceConnector;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.ui.screen.manager.NaviManager;
import com.dorbevan.carrobot.ui.screen.manager.PromptManager;
import com.dorbevan.carrobot.ui.screen.manager.TrafficManager;
import com.dorbevan.carrobot.ui.screen.prompt.BasePrompt;
import com.dorbevan.carrobot.ui.screen.prompt.CallPrompt;
import com.dorbevan.carrobot.ui.screen.prompt.CommonPromptView;
import com.dorbevan.carrobot.ui.screen.prompt.MainPrompt;
import com.dorbevan.carrobot.ui.screen.prompt.MusicPrompt;
import com.dorbevan.carrobot.ui.screen.prompt.NaviPrompt;
import com.dorbevan.carrobot.ui.screen.prompt.SettingPrompt;
import com.dorbevan.carrobot.ui.screen.prompt.TrafficPrompt;
import com.dorbevan.util.PrefHelper;

import org.json.JSONObject;

public class PromptSceneView extends BaseScreenView implements SharedPreferences.OnSharedPreferenceChangeListener, PromptManager.PromptListener {

    private static final String TAG = "PromptScreenView";

    private CommonPromptView commonPromptView;

    private MainPrompt mainPrompt;
    private MusicPrompt musicPrompt;
    private CallPrompt callPrompt;
    private NaviPrompt naviPrompt;
    private SettingPrompt settingPrompt;
    private TrafficPrompt trafficPrompt;

    /**
     * The prompt most recently shown by a PromptManager callback; it is null before the first
     * callback and after onDestroy, and then remote keys and focus changes leave the prompts
     * alone.
     */
    private BasePrompt activePrompt;

    /**
     * Set only in onCreateView and later handed to CallPrompt; it is not refreshed when navigation
     * starts or stops afterwards.
     */
    private boolean isNavigating; //是否正在导航

    /**
     * False only when onCreateView inflated the compact navigation layout.
     */
    private boolean isFullScreenView = true; //是否是满屏页面

    public PromptSceneView(Context context) {
        this(context, null);
    }

    public PromptSceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        AILog.d(TAG, "onAttachedToWindow()");
        // The listener is registered on attach and removed on detach, so tip refreshes happen only
        // while the view is in a window.
        super.onAttachedToWindow();
        //添加提示的changed_listener.
        PrefHelper.getHudPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        AILog.d(TAG, "onDetachedFromWindow()");
        super.onDetachedFromWindow();
        //取消提示的changed_listener.
        PrefHelper.getHudPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreateView(Context context) {
        // With no action, the full-screen layout is chosen.
        onCreateView(context, null);
    }

    public boolean isFullScreenView() {
        return isFullScreenView;
    }

    public void onCreateView(Context context, UIAction action) {
        // A new shared view is made on each call, and every prompt built below is bound to it.
        commonPromptView = new CommonPromptView(getContext());

        boolean isNaviScene = false;
        // With a null action neither flag changes, so isNavigating keeps its earlier value, which
        // is false on a first create.
        if (action != null) {
            switch (action.getViewType()) {
                case VIEW_CALLIN:
                case VIEW_CALLOUT:
                case VIEW_MISSCALL:
                case VIEW_WECHAT:
                case VIEW_NAVI:
                case VIEW_TRAFFIC:
                    isNaviScene = true;
                    // Navigation counts as running if either the navigation manager or the traffic
                    // manager reports it.
                    isNavigating = NaviManager.getInstance().isNavigating() || TrafficManager.getInstance().isNavigating();
                    break;

                default:
                    isNavigating = false;
                    isNaviScene = false;
                    break;
            }
        }
        isFullScreenView = true;
        // For example, VIEW_NAVI while NaviManager reports navigating gives
        // screen_prompt_view_navi and isFullScreenView false; VIEW_NAVI without navigation, or
        // VIEW_MAIN-like types, give screen_prompt_view.
        if (isNaviScene && isNavigating) {
            isFullScreenView = false;
            commonPromptView.inflate(R.layout.screen_prompt_view_navi, this);
        } else {
            isFullScreenView = true;
            commonPromptView.inflate(R.layout.screen_prompt_view, this);
        }

        // The music prompt is built before the main prompt because the main prompt keeps a
        // reference to it.
        musicPrompt = new MusicPrompt(getContext());
        musicPrompt.setCommonPromptView(commonPromptView);
        mainPrompt = new MainPrompt(getContext());
        mainPrompt.setCommonPromptView(commonPromptView);
        mainPrompt.setMusicPrompt(musicPrompt);
        settingPrompt = new SettingPrompt(getContext());
        settingPrompt.setCommonPromptView(commonPromptView);
        naviPrompt = new NaviPrompt(getContext());
        naviPrompt.setCommonPromptView(commonPromptView);
        callPrompt = new CallPrompt(getContext());
        callPrompt.setCommonPromptView(commonPromptView);
        trafficPrompt = new TrafficPrompt(getContext());
        trafficPrompt.setCommonPromptView(commonPromptView);
        //设置提示消息监听器.
        PromptManager.getInstance().registerListener(this);
        AILog.d(TAG, "onCreateView");
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // The record tip view can be null, so each use here and in the recorder callbacks is
        // guarded; on becoming visible its tip text is reset.
        if (visibility == PromptSceneView.VISIBLE && commonPromptView.mCommRecordTipView != null) {
        	commonPromptView.mCommRecordTipView.setTextTips(R.string.prompt_tip_txt);
        }
    }

    @Override
    public void onStart(Bundle bundle) {
        AILog.d(TAG, "onStart");
    }

    @Override
    public void onResume(Bundle bundle) {
        AILog.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        AILog.d(TAG, "onPause");
    }

    @Override
    public Bundle onStop() {
        AILog.d(TAG, "onStop");

        // No state is saved for a later restore.
        return null;
    }

    @Override
    public void onDestroy() {
        AILog.d(TAG, "onDestroy");
        // activePrompt is cleared first so later key or focus events do not reach a destroyed
        // prompt.
        activePrompt = null;
        if (mainPrompt != null) {
            mainPrompt.destroy();
            mainPrompt = null;
        }
        if (musicPrompt != null) {
            musicPrompt.destroy();
            musicPrompt = null;
        }
        if (settingPrompt != null) {
            settingPrompt.destroy();
            settingPrompt = null;
        }
        if (naviPrompt != null) {
            naviPrompt.destroy();
            naviPrompt = null;
        }
        if (callPrompt != null) {
            callPrompt.destroy();
            callPrompt = null;
        }
        if (trafficPrompt != null) {
            trafficPrompt.destroy();
            trafficPrompt = null;
        }
        // After this PromptManager no longer calls back into this view.
        PromptManager.getInstance().unRegisterListener(this);
    }

    /**
     * 开始监听语音数据
     */
    @Override
    public void onRecorderStart() {
        ToastUtils.showToast(getContext(), "开始录音");
        // Recording start resets the tip text before the recording animation starts.
        if (commonPromptView.mCommRecordTipView != null) {
        	commonPromptView.mCommRecordTipView.setTextTips(R.string.prompt_tip_txt);
        	commonPromptView.mCommRecordTipView.startRecording(true);
		}
    }

    /**
     * 停止监听语音数据
     */
    @Override
    public void onRecorderStop() {
        ToastUtils.showToast(getContext(), "停止录音");
        if (commonPromptView.mCommRecordTipView != null) {
        	commonPromptView.mCommRecordTipView.stopRecording();
		}
    }

    /**
     * 进行语音活动性检测数据
     */
    @Override
    public void onRecorderDetectVoice() {
    }

    /**
     * 返回录音数据的音量信息
     *
     * @param vol 音量值
     */
    @Override
    public void onRecorderRms(float vol) {
        if (commonPromptView.mCommRecordTipView != null) {
        	// The raw volume value is passed through unchanged to drive the level display.
        	commonPromptView.mCommRecordTipView.setVolumeLevel(vol);
		}
        ToastUtils.showToast(getContext(), "音量:" + vol);
    }

    @Override
    public void onRecorderError(int type) {
        if (commonPromptView.mCommRecordTipView != null) {
        	commonPromptView.mCommRecordTipView.onRecorderError(type);
        }
    }

    /**
     * 返回语音识别后的文本
     *
     * @param text 文本
     */
    @Override
    public void onRecorderResult(String text) {
        if (commonPromptView.mCommRecordTipView != null) {
        	commonPromptView.mCommRecordTipView.onRecorderResult(text);
        }
    }

    /**
     * 返回TTS的正文
     *
     * @param text 文本
     */
    @Override
    public void onTTSContent(String text) {
    }

    /**
     * 主页语音助手提示信息监听
     */
    @Override
    public void onMainPagePrompt() {
        // Each page callback shows its prompt and makes it the target of remote keys and focus
        // refreshes.
        mainPrompt.showMainPromptLayout();
        activePrompt = mainPrompt;
        AILog.d(TAG, "onMainPagePrompt");
    }

    /**
     * 音乐页语音助手控制监听
     */
    @Override
    public void onMusicPagePrompt(boolean hasMusic) {
        musicPrompt.showMusicPromptLayout(hasMusic);
        activePrompt = musicPrompt;
        AILog.d(TAG, "onMusicPagePrompt");
    }

    /**
     * 导航页语音助手提示信息监听
     */
    @Override
    public void onNaviPagePrompt(boolean navigating, JSONObject poiResult) {
        naviPrompt.showNaviPromptLayout(navigating, poiResult);
        activePrompt = naviPrompt;
        AILog.d(TAG, "onNaviPagePrompt");
    }

    /**
     * 电话页语音助手提示信息监听
     */
    @Override
    public void onCallPagePrompt() {
        // The call prompt gets isNavigating as captured in onCreateView, not the current
        // navigation state.
        callPrompt.showCallPromptLayout(isNavigating);
        activePrompt = callPrompt;
        AILog.d(TAG, "onCallPagePrompt");
    }

    /**
     * 设置页语音助手提示信息监听
     */
    @Override
    public void onSetPagePrompt() {
        settingPrompt.showSettingPromptLayout();
        activePrompt = settingPrompt;
        AILog.d(TAG, "onSetPagePrompt");
    }

    /**
     * 路况页语音助手提示信息监听
     */
    @Override
    public void onTrafficPagePrompt() {
        // The traffic page passes true and the traffic dialog passes false to the same prompt.
        trafficPrompt.showTrafficPromptLayout(true);
        activePrompt = trafficPrompt;
        AILog.d(TAG, "onTrafficPagePrompt");
    }

    /**
     * 路况页语音助手提示信息监听
     */
    @Override
    public void onTrafficDlgPagePrompt(JSONObject trafficResult) {
        trafficPrompt.showTrafficPromptLayout(false);
        activePrompt = trafficPrompt;
        AILog.d(TAG, "onTrafficDlgPagePrompt");
    }

    /**
     * 联系人或音乐的首条数据变化时刷新Tips
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only changes to the first contact name or first music name refresh the tips; other keys
        // are ignored.
        if ("first_grammar_contact_name".equals(key) || "pref_key_first_music_name".equals(key)) {
            AILog.d(TAG, "onSharedPreferenceChanged:" + key + " ,Views:" + commonPromptView.mHelpListViews + " ," + commonPromptView.mHelpDataLists);
            commonPromptView.refreshUI();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AILog.d(TAG, "onKeyDown(), keyCode:" + keyCode + ", deviceId:" + event.getDeviceId() +", source:" + event.getSource());
        // The superclass result is returned unchanged; the handling below runs in addition and
        // never changes it.
        boolean consumed = super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Back and D-pad up both send the default result to the dialog system.
                SdsSampleMessages.sendDefaultResult();
            }
            break;
            case KeyEvent.KEYCODE_DPAD_UP: {// 遥控器输入 返回
                AILog.d(TAG, "up key, back");
                SdsSampleMessages.sendDefaultResult();
            }
            break;
            case KeyEvent.KEYCODE_DPAD_LEFT: {// 遥控器输入 左
                // While the BLE link is connected, left, right and enter are ignored; otherwise
                // they act only for events from an input device and while a prompt is active.
                if(BtLeCommServiceConnector.getInstance().isConnected()){
                    AILog.d(TAG, "connected left right key ignore...");
                } else if (isFromInputDevice() && activePrompt!=null) {
                    // Left and right first notify the dialog system of a selection input, then
                    // move focus to the previous or next item.
                    SdsBrain.getInstance().sendSelectInput();
                    activePrompt.prevFocus();
                    AILog.d(TAG, "left key execute...");
                } else {
                    AILog.d(TAG, "left key ignore...");
                }
            }
            break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: {// 遥控器输入 右
                if(BtLeCommServiceConnector.getInstance().isConnected()){
                    AILog.d(TAG, "connected first right key ignore...");
                } else if (isFromInputDevice() && activePrompt!=null) {
                    SdsBrain.getInstance().sendSelectInput();
                    activePrompt.nextFocus();
                    AILog.d(TAG, "right key execute...");
                } else {
                    AILog.d(TAG, "right key ignore...");
                }
            }
            break;
            case KeyEvent.KEYCODE_ENTER: {// 遥控器输入 确定
                if(BtLeCommServiceConnector.getInstance().isConnected()){
                    AILog.d(TAG, "connected first enter key ignore...");
                } else if (isFromInputDevice() && activePrompt!=null) {
                    // Enter runs the focused command without the selection notice sent for left
                    // and right.
                    activePrompt.doCommand();
                    AILog.d(TAG, "enter key execute...");
                } else {
                    AILog.d(TAG, "enter key ignore...");
                }
            }
            break;
        }
        return consumed;
    }

    @Override
    public void notifyViewFocus(boolean haveFocus) {
        super.notifyViewFocus(haveFocus);
        // The active prompt redraws itself to match whether the screen has focus.
        if(activePrompt != null){
            activePrompt.refresh(haveFocus);
        }
    }

}
