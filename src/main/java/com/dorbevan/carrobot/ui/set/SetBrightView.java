/*
 * Brightness screen. The plus/minus buttons and adjustBrightness post a SettingEvent carrying "+1"
 * or "-1" on EventBus, along with brightnessListener. The result text passed back to that listener
 * is shown as a level from 1 to 6 and a row of icons, and is also spoken as a tip. show/hide
 * switch the screen and disable/enable voice prompts.
 */
package com.dorbevan.carrobot.ui.set;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.carrobot.android.socketconnect.socket.SocketClient;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.event.SettingEvent;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.TTSInfo;
import com.dorbevan.carrobot.tts.bean.TipTTSInfo;
import com.dorbevan.util.DeviceUtils;
import com.dorbevan.util.FocusHelper;
import com.dorbevan.util.PrefHelper;

import de.greenrobot.event.EventBus;

/**
 * 亮度界面
 */
public class SetBrightView extends LinearLayout implements View.OnClickListener {

	private ImageButton	backButton;
	private Button decreaseButton;
	private Button increaseButton;
	private TextView valueText;
    private LinearLayout statusContainer;
    private View btGuideView;

	/*亮度回调监听器*/
	SettingEvent.ResultCallback brightnessListener = new SettingEvent.ResultCallback() {
		@Override
		public void onResult(String result) {
			int bright = 1;
			if(SocketClient.getInstance().isConnected()){//连接中才更新亮度显示
				if(LauncherApplication.getInstance().getResources().getString(R.string.set_bright_min).equalsIgnoreCase(result)){
					bright = 1;
				} else if (LauncherApplication.getInstance().getResources().getString(R.string.set_bright_max).equalsIgnoreCase(result)) {
					bright = 6;
				} else if (!TextUtils.isEmpty(result) && result.contains("亮度")) {
					try {
						// If the remainder is not a plain integer, the exception is caught and the
						// level stays at its default of 1.
						bright = Integer.valueOf(result.replace("亮度",""));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					//取本地保存的亮度
					bright = PrefHelper.getBrightLevelOfDay(LauncherApplication.getInstance());
				}
				valueText.setText(String.valueOf(bright));
				showBrightnessLevel(bright);
			}
			TipTTSInfo tipTTSInfo = new TipTTSInfo(result, new TTSInfo.Listener() {
				@Override
				public void onComplete() {

				}
				@Override
				public void onError() {

				}
			});
			// Any tip still playing is stopped first, so the newest result replaces it instead of
			// queueing behind it.
			TTSManager.getInstance().stop(TTSInfo.TTSType.TipType);
			TTSManager.getInstance().speak(tipTTSInfo);
		}
	};

	public SetBrightView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SetBrightView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SetBrightView(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bindViews();
	}

	private void bindViews() {
		backButton = (ImageButton) findViewById(R.id.set_bright_ib_back);
		backButton.setOnClickListener(this);
		decreaseButton = (Button) findViewById(R.id.set_bright_decrease);
		decreaseButton.setOnClickListener(this);
		increaseButton = (Button) findViewById(R.id.set_bright_increase);
		increaseButton.setOnClickListener(this);
		valueText = (TextView) findViewById(R.id.set_bright_value);
        statusContainer = (LinearLayout) findViewById(R.id.set_bright_img_status);
		btGuideView = findViewById(R.id.id_rl_bt_guide);
		// The guide view is set once at bind time; callers can refresh it later through
		// updateGuideView.
		updateGuideView();
	}

    /**
     * 显示页面，加锁
     */
	public void show() {
		setVisibility(VISIBLE);
		SdsSampleMessages.disableVoicePrompt(); //加锁
		// Opens on the saved daytime level, not on a value queried from the device.
		int bright = PrefHelper.getBrightLevelOfDay(LauncherApplication.getInstance());
		valueText.setText(String.valueOf(bright));
		showBrightnessLevel(bright);
	}

	//是否显示引导图

	public void updateGuideView() {
		// The guide is shown only while an input device is reported as connected.
		if (FocusHelper.isInputDeviceConnected()) {
			btGuideView.setVisibility(VISIBLE);
		} else {
			btGuideView.setVisibility(GONE);
		}
	}

	//返回键回调

	public void hide() {
		TTSManager.getInstance().stop(TTSInfo.TTSType.TipType);
		setVisibility(GONE);
		SdsSampleMessages.enableVoicePrompt(); //解锁
	}

    /**
     * Rebuilds exactly six icons on every call. The first bright icons are visible and the rest
     * are INVISIBLE, so they keep their space. For example, bright 4 shows four icons and two
     * gaps. Values above 6 show all six, and values of 0 or less show none.
     */
    private void showBrightnessLevel(int bright) {
        if (statusContainer == null) {
            return;
        }
        statusContainer.removeAllViews();
        for (int i = 0; i < 6; i++) {
            ImageView img = new ImageView(LauncherApplication.getInstance());
			img.setImageResource(R.drawable.ic_light_on);
            if (i < bright) {
                img.setVisibility(VISIBLE);
            } else {
                img.setVisibility(INVISIBLE);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup
					.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            // Each icon gets a 1dp left margin, and only the last icon (i == 5) also gets a 1dp
            // right margin.
            params.leftMargin = DeviceUtils.dp2px(LauncherApplication.getInstance(),1.0F);
			params.gravity = Gravity.CENTER_VERTICAL; //居中
            if (i ==5) {
                params.rightMargin =DeviceUtils.dp2px(LauncherApplication.getInstance(),1.0F);
            }
            img.setLayoutParams(params);
            statusContainer.addView(img);
        }
    }

	/**
	 * 发送亮度调节事件
	 */
	private void sendBrightnessStep(boolean next) {
		if (next) {
			//增强
			EventBus.getDefault().post(new SettingEvent(SettingEvent.Type.TYPE_SETBRIGHT,"+1",brightnessListener));
		}else{
			//减弱
			EventBus.getDefault().post(new SettingEvent(SettingEvent.Type.TYPE_SETBRIGHT,"-1",brightnessListener));
		}
	}

	/**
	 * 调节亮度
	 * @param sub : true为减；false为加
	 */
	public void adjustBrightness(boolean sub) {
		// The flag is inverted: sub=true sends the "-1" step.
		if (sub) {
			sendBrightnessStep(false);
		}else{
			sendBrightnessStep(true);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.set_bright_ib_back:
				hide();
				break;
			case R.id.set_bright_decrease:
				sendBrightnessStep(false);
				break;
			case R.id.set_bright_increase:
				sendBrightnessStep(true);
				break;
		}
	}
}
