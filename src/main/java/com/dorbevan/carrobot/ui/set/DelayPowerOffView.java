/*
 * Lets the user choose a delay from a wheel, sends it to a device over SocketClient, and saves it
 * once the device confirms. show positions the wheel from the saved command string and adds
 * socketListener; hide removes it again. The OK button checks the connection and the ROM version,
 * records the chosen index in sentItem, and sends a "setatacct" request. Only a reply with data
 * "ok" on the listener saves "ATACCT" plus the sent code to preferences and closes the page.
 */
package com.dorbevan.carrobot.ui.set;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.carrobot.android.socketconnect.listener.SocketCallback;
import com.carrobot.android.socketconnect.listener.SocketMessageListener;
import com.carrobot.android.socketconnect.socket.SocketClient;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.TTSInfo;
import com.dorbevan.carrobot.tts.bean.TipTTSInfo;
import com.dorbevan.carrobot.upgrade.download.UpgradeManager;
import com.dorbevan.util.PrefHelper;
import com.dorbevan.widget.wheelview.LoopView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置->延迟关闭点火界面
 */
public class DelayPowerOffView extends LinearLayout implements View.OnClickListener {

	private static final String TAG = DelayPowerOffView.class.getSimpleName();
	/**
	 * Each index here is also the wheel index. The wheel shows each code without leading zeros
	 * ("0030" appears as 30), while the device command and the saved preference use the padded
	 * form, such as "ATACCT0030".
	 */
	private final String[] wheelValues = {"0030", "0060",
			"0090", "0120", "0150", "0200", "0250", "0300"};
	
	private ImageButton backButton;
	/**确定按钮 */
	private Button okButton;
	private LoopView loopView;
	private Toast toast;
	/** Wheel index of the value last sent to the device. */
	private int sentItem = -1;
	
	public DelayPowerOffView(Context context) {
		super(context);
	}
	
	public DelayPowerOffView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DelayPowerOffView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView();
	}

	private void initView() {
		backButton = (ImageButton) findViewById(R.id.set_car_speed_ib_back);
		backButton.setOnClickListener(this);
		okButton = (Button) findViewById(R.id.set_car_speed_ok);
		okButton.setOnClickListener(this);
		
		loopView = (LoopView) findViewById(R.id.loopView);
		ArrayList<String> list = new ArrayList<String>();
		// This value is read here only for the log line; the wheel position is set from
		// preferences in show.
		String atacctData = PrefHelper.getAtacctData(LauncherApplication.getAppContext());
		
		for (int i = 0; i < wheelValues.length; i++) {
			// Integer.valueOf drops the leading zeros, so "0090" becomes the label "90".
			int data = Integer.valueOf(wheelValues[i]);
			list.add(String.valueOf(data));
		}
		loopView.setItemsVisibleCount(7);
		loopView.setItems(list);
		AILog.d(TAG, "init atacctData:" + atacctData);
	}
	
	public void show() {
		SdsSampleMessages.disableVoicePrompt();
		setVisibility(View.VISIBLE);
		
		//第一次进入页面进行TTS播放
		boolean isPromp = PrefHelper.isDelayPowerOffPrompt(LauncherApplication.getAppContext());
		// The flag is cleared after the first play, so the intro is spoken only on the first
		// visit; any tip already playing is stopped so the two do not overlap.
		if(isPromp) {
			TTSManager.getInstance().stop(TTSInfo.TTSType.TipType);
			TTSManager.getInstance().speak(new TipTTSInfo(getContext().getResources().getString(R.string.delay_power_off_first_play_text), null));
			PrefHelper.setDelayPowerOffPrompt(LauncherApplication.getAppContext(), false);
		}
		
		//根据数据设置当前位置
		if(loopView != null) {
			String atacctData = PrefHelper.getAtacctData(LauncherApplication.getAppContext());
			// If the saved string contains none of the codes, the wheel starts at index 2
			// ("0090"). For example, "ATACCT0150" contains "0150" and selects index 4; the first
			// code found wins.
			int currentPotion = 2;
			for (int i = 0; i < wheelValues.length; i++) {
				if(atacctData.contains(wheelValues[i])) {
					currentPotion = i;
					break;
				}
			}
			loopView.setCurrentPosition(currentPotion);
			AILog.d(TAG, "enter showCurrentPosition:" + currentPotion + ",atacctData:" + atacctData);
		} 
		// This is added on every show and removed in hide, so replies are handled only while the
		// page is open.
		SocketClient.getInstance().addMessageListener(socketListener);
	}
	
	public void hide() {
		setVisibility(View.GONE);
		TTSManager.getInstance().stop(TTSInfo.TTSType.TipType);
		SdsSampleMessages.enableVoicePrompt();
		SocketClient.getInstance().removeMessageListener(socketListener);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_car_speed_ib_back:
			hide();
			break;
		case R.id.set_car_speed_ok:
			boolean connected = SocketClient.getInstance().isConnected();
			if(connected) {
				String miniRomVersion = PrefHelper.getMiniRomVersion(LauncherApplication.getAppContext());
				// Setting the delay needs the first element of parseVersion's result to be at
				// least 17; a lower value shows the ROM-upgrade prompt and sends nothing.
				boolean hasNewVersion = UpgradeManager.getInstance().parseVersion(miniRomVersion)[0] < 17 ? false : true;
				
				if(hasNewVersion) {
					//字符对应的index
					int currentItem = -1;
					if(loopView != null) {
						currentItem = loopView.getSelectedItem();
					}
					if(currentItem != -1) {
						// The index is kept before sending so that the reply handler saves what
						// was actually sent, even if the wheel moves before the device answers.
						sentItem = currentItem;
						JSONObject jobj = new JSONObject();
						try {
							jobj.put("msg", "setatacct");
							// For example, index 3 produces
							// {"msg":"setatacct","data":"ATACCT0120"}.
							jobj.put("data", "ATACCT" + wheelValues[currentItem]);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// onSuccess only reports that the data was sent; the setting is saved only
						// when the device's "setatacct" reply arrives on socketListener.
						SocketClient.getInstance().requestDataByJson(jobj.toString(), new SocketCallback() {
							
							@Override
							public void onFailure(String msg) {
								showToast(R.string.delay_power_off_set_fail);
							}
							
							@Override
							public void onSuccess(String msg) {
								showToast(R.string.transfer_data_to_mini);
							}
						});
						AILog.d(TAG, "requestDataByJson atacct:" + jobj.toString());
					} else  {
						showToast(R.string.delay_power_off_set_fail);
					}
				} else {
					showToast(R.string.set_bright_has_bright_rom_prompt);
				}
			} else {
				showToast(R.string.delay_power_off_device_disconnected);
			}		
			break;
		default:
			break;
		}
	}
	
	/**
	 * The listener ignores messages whose type is not 1 and messages whose msg is not "setatacct".
	 * Any parse error is caught and printed, so a bad reply gives no toast.
	 */
	private SocketMessageListener socketListener = new SocketMessageListener() {
		
		@Override
		public void onMessageReceived(int type, String jsonData) {
			try {
				if(type == 1) {
					JSONObject jobj = new JSONObject(jsonData);
					String msg = jobj.optString("msg");
					if(msg.equalsIgnoreCase("setatacct")) {
						String mData = jobj.optString("data");
						if("ok".equals(mData)) {
							//设置成功
							//字符对应的索引
							int currentItem = -1;
							if(loopView != null) {
								// The saved value is the wheel index that was last sent to the
								// device.
								currentItem = sentItem;
							}
							if(currentItem != -1) {
								String data = "ATACCT" + wheelValues[currentItem];
								// The full command string is stored, and show later searches it
								// for a wheel code to restore the position.
								PrefHelper.setAtacctData(LauncherApplication.getAppContext(), data);
								hide();
								showToast(R.string.delay_power_off_set_sucess);
							} else {
								showToast(R.string.delay_power_off_set_fail);
							}
						} else {
							showToast(R.string.delay_power_off_set_fail);
						}
						AILog.d(TAG, "onMessageReceived atacct:" + jobj.toString());
					} 
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * One Toast is reused and only its text is changed, so a quick second message replaces the
	 * first instead of queuing behind it. It is built with the application context.
	 */
	private void showToast(int resId) {
		if(toast == null) {
			toast = Toast.makeText(LauncherApplication.getAppContext(), resId, Toast.LENGTH_SHORT);
		}
		toast.setText(resId);
		toast.show();
	}
	
}
