/*
 * Gives WeChat screens a common base: every lifecycle, WeChatManager.WeChatListener and
 * WeChatManager.MicWaveFunc callback is an empty no-op, so a subclass overrides only the events it
 * shows. Only two methods do any work. performOrder hands a text command to the SdsBrain singleton
 * as UI input. onWcStateChanged forwards each manager state change to the protected onStateChanged
 * hook, which subclasses override instead of the listener method itself.
 */
package com.dorbevan.carrobot.ui.screen;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.dorbevan.carrobot.bean.WeChatAsrRealBackInfo;
import com.dorbevan.carrobot.bean.WeChatIncomingMsgInfo;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.ui.screen.manager.WeChatManager;
import com.dorbevan.carrobot.wechat.utils.WxContact;

import java.util.List;

public class BaseWeChatScreenView extends BaseScreenView implements WeChatManager.MicWaveFunc, WeChatManager.WeChatListener{
	private static final String TAG = "BaseWeChatScreenView";
	/**
	 * Literal Chinese command words, one per feedback action named by each constant; they are
	 * protected so subclasses can pass them to performOrder as orders.
	 */
	protected final String CMD_WECHAT_FEEDBACK_IGNORE = "忽略";
	protected final String CMD_WECHAT_FEEDBACK_TTS = "播报";
	protected final String CMD_WECHAT_FEEDBACK_REPLY = "回复";
	protected final String CMD_WECHAT_FEEDBACK_REWRITE = "重说";
	protected final String CMD_WECHAT_FEEDBACK_SEND = "发送";
	protected final String CMD_WECHAT_FEEDBACK_NAVI = "导航";
	protected final String CMD_WECHAT_FEEDBACK_CANCEL = "取消";
	protected final String CMD_WECHAT_FEEDBACK_EXIT = "退出";

	/**
	 * The three constructors match the standard Android View constructors and only pass their
	 * arguments on to BaseScreenView.
	 */
	public BaseWeChatScreenView(Context context) {
		super(context);
	}

	public BaseWeChatScreenView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseWeChatScreenView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onCreateView(Context context) {
	}

	@Override
	public void onStart(Bundle args) {
	}

	@Override
	public void onResume(Bundle args) {
	}

	@Override
	public void onPause() {
	}

	/**
	 * Returns null, so this base keeps no state bundle on stop; a subclass that needs to save
	 * state must override it.
	 */
	@Override
	public Bundle onStop() {
		return null;
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onDisAction() {
	}

	@Override
	public void onExitAction(UIAction action) {
	}

	@Override
	public void onWxLoginIni() {
	}

	@Override
	public void onWxScanned() {
	}

	@Override
	public void onWxLoginDone() {
	}

	@Override
	public void onIni() {
	}

	@Override
	public void onWxContentIn(WxContact wc) {
	}

	@Override
	public void onWxChatChange(String title, String userName) {
	}

	@Override
	public void onSelectIndexAction(int index) {
	}

	@Override
	public void onWcSend(WxContact wc, String content) {
	}

	@Override
	public void onNextAll() {
	}

	@Override
	public void onNextBack() {
	}

	@Override
	public void onWcTtsConfirm(WeChatIncomingMsgInfo msgInfo) {
	}

	@Override
	public void onWcReplyConfirm(WeChatIncomingMsgInfo msgInfo) {
	}

	@Override
	public void onWcNaviConfirm(WeChatIncomingMsgInfo msgInfo) {
	}

	@Override
	public void onOrderSel() {
	}

	@Override
	public void onWcShow(WeChatIncomingMsgInfo msgInfo) {
	}

	@Override
	public void onWcInputOrder() {
	}

	@Override
	public void onWcSendResult(String content, int waveforms) {
	}

	@Override
	public void onWcTtsIgnore() {
	}

	@Override
	public void onWcReplyIgnore(String ownerName) {
	}

	@Override
	public void onWcNaviIgnore(String ownerName) {
	}

	@Override
	public void onWcInputContentResult(WeChatAsrRealBackInfo contentInFoByAsrRealBack) {
	}

	/**
	 * Empty hook reached through onWcStateChanged; because param is an untyped Object, an override
	 * must cast it to whatever the given state carries.
	 */
	protected void onStateChanged(WeChatManager.WcUIState state, Object param) {
	}

	@Override
	public void onWxGotShowContacts() {
	}

	@Override
	public void setVolume(float volume) {
	}

	@Override
	public void setMicOn(boolean on) {
	}

	@Override
	public void onWxContactSel(List<WxContact> wcList) {
	}

	@Override
	public void onWcConcerned(boolean isOk, String ownerName) {
	}

	/**
	 * Sends the order text to the shared SdsBrain instance as UI input, so every screen's orders
	 * go to the same object.
	 */
	protected void performOrder(String order) {
		SdsBrain.getInstance().sendUiInput(order);
	}

	@Override
	public void onWcChatIndex(boolean isOk, int index) {
	}

	@Override
	public void onWcTtsStateChange(boolean isRunning) {
	}
	
	/**
	 * Recorder callbacks from MicWaveFunc do nothing here; a subclass that draws the microphone
	 * wave overrides these along with setVolume and setMicOn.
	 */
	@Override
	public void onRecorderRms(final float vol) {
	}

	@Override
	public void onRecorderStart() {
	}

	@Override
	public void onRecorderStop() {
	}

	@Override
	public void onRecorderDetectVoice() {
	}

	@Override
	public void onRecorderError(int errCode) {
	}

	@Override
	public void onRecorderResult(String result) {
		
	}

	@Override
	public void onTTSContent(String content) {
		
	}

	/**
	 * Bridges the listener callback to onStateChanged, so overriding onStateChanged alone is
	 * enough for a subclass to react to state changes.
	 */
	@Override
	public void onWcStateChanged(WeChatManager.WcUIState state, Object param) {
		onStateChanged(state, param);
	}
}
