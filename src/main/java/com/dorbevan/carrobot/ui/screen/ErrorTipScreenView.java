/*
 * Shows an error tip in one of two layouts: a Bluetooth-not-connected message for calls, or a
 * general message with an icon for music and navigation errors. ErrTipManager drives it through
 * the ErrTipListener callbacks, which are registered in onCreateView and removed in onDestroy. A
 * music error also schedules a jump to the FM page. The lifecycle and recorder callbacks only log
 * or do nothing.
 */
package com.dorbevan.carrobot.ui.screen;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.ui.screen.manager.ErrTipManager;

public class ErrorTipScreenView extends BaseScreenView implements ErrTipManager.ErrTipListener {
	private final static String TAG = "ErrorTipScreenView";
	private Context mContext;

	/**
	 * showCallErrorView keeps exactly one of this layout and mCommErrorLayout visible.
	 */
	private View mCallErrorLayout;
	private TextView mCallErrorTipTextView;

	private View mCommErrorLayout;
	private TextView mErrorTipTextView;
	private ImageView mErrorTipIcon;

	public ErrorTipScreenView(Context context) {
		this(context, null);
		this.mContext = context;
	}

	public ErrorTipScreenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	@Override
	public void onCreateView(Context context) {
		// super.onCreateView is not called here.
		inflate(context, R.layout.screen_errortip_view, this);
		mCallErrorLayout = findViewById(R.id.callErrorLayout);
		mCommErrorLayout = findViewById(R.id.commErrorLayout);
		mErrorTipTextView = (TextView) mCommErrorLayout.findViewById(R.id.comm_error_tip_textview);
		mErrorTipIcon = (ImageView) mCommErrorLayout.findViewById(R.id.errIcon);
		
		mCallErrorTipTextView = (TextView) mCallErrorLayout.findViewById(R.id.call_error_tip_textview);
		// Registered here and unregistered in onDestroy, so tips arrive from creation until
		// destruction.
		ErrTipManager.getInstance().registerListener(this);
		AILog.d(TAG, "onCreateView");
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
		return null;
	}

	@Override
	public void onDestroy() {
		AILog.d(TAG, "onDestroy");
		removeCallbacks(fmJump);
		ErrTipManager.getInstance().unRegisterListener(this);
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
    public void onRecorderError(int error) {

    }

    @Override
    public void onRecorderResult(String result) {

    }

    @Override
    public void onRecorderRms(float rmsdB) {

    }

    @Override
    public void onTTSContent(String content) {

    }

    @Override
	public void onExit(UIAction action) {

	}

	@Override
	public void onErrMusicPage(UIAction action) {
		showCallErrorView(false);
		setErrorTipText("网络断开，正在重新连接");
		// After 4000 ms it jumps to the FM page with a display action. The tip shows meanwhile.
		// A second error restarts the wait, and the page's destruction cancels it.
		removeCallbacks(fmJump);
		postDelayed(fmJump, 4000);
	}

	/**
	 * Kept as a single final instance so that removeCallbacks can find and cancel the exact
	 * pending post.
	 */
	private final Runnable fmJump = new Runnable() {
		@Override
		public void run() {
			UIAction action = new UIAction();
			action.setViewType(UIAction.ViewType.VIEW_FM);
			action.setViewAction(UIAction.ViewAction.VIEW_ACTION_DIS);
			ErrTipManager.getInstance().getJumper().onFmAction(action);
		}
	};

	@Override
	public void onErrNaviPage(String tipText) {
		showCallErrorView(false);
		setErrorTipText(tipText);
	}

	@Override
	public void onErrCallPage(String tipText) {
		// The tipText argument is not used. The text is built from the fixed device name.
		String text = getResources().getString(R.string.bluetooth_not_connected, "Carrobot-HUD");
		mCallErrorTipTextView.setText(text);
		showCallErrorView(true);
	}

	private void setErrorTipText(String text) {
		mErrorTipTextView.setText(text);
	}

	/**
	 * true shows the call layout and hides the general one, and false does the reverse, so exactly
	 * one of the two is visible after any call.
	 */
	private void showCallErrorView(boolean needShow) {
		if (needShow) {
			mCallErrorLayout.setVisibility(View.VISIBLE);
			mCommErrorLayout.setVisibility(View.GONE);
		} else {
			mCallErrorLayout.setVisibility(View.GONE);
			mCommErrorLayout.setVisibility(View.VISIBLE);
		}
	}

}
