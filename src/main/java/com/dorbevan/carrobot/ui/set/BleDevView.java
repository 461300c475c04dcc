/*
 * Shows the connection status of a Bluetooth LE remote control and starts scanning for it.
 * checkBleDevStatus is the entry point: it mutes voice prompts, registers BleEventListener with
 * EventBus, shows the panel, and then shows either connected, or connecting with a delayed scan.
 * Below API 18 it shows not supported instead. The scanner reports progress as RemoteKeyEvent
 * messages, which the listener maps to a state that updateState draws. goBack reverses the entry
 * steps, and the retry button re-enters the connecting state and restarts scanning.
 */
package com.dorbevan.carrobot.ui.set;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.bluetoothsync.le.BtLeCommServiceConnector;
import com.dorbevan.carrobot.event.RemoteKeyEvent;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.CommTTSInfo;

import de.greenrobot.event.EventBus;

/**遥控器连接界面
 */
public class BleDevView extends LinearLayout{
	
	private static final String TAG = BleDevView.class.getSimpleName();

	/**
	 * Each state is drawn by updateState as a text colour, an icon and the visibility of the retry
	 * button and prompt text.
	 */
	private enum InputDevConnectState {
		ST_IDLE,  
		ST_CONNECTING,
		ST_CONNECTED,
		ST_DISCONNECTED,
		ST_NOTSUPPORT,
	}

	private ImageView statusIcon;
	private TextView statusText;
	private TextView promptText;
	private Button retryButton;
	private ImageButton backButton;
	/**
	 * One instance is created per inflated view, so goBack unregisters the same object that
	 * checkBleDevStatus registered.
	 */
	private BleEventListener eventListener;

	public BleDevView(Context context) {
		super(context);
	}

	public BleDevView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BleDevView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The child views exist only once inflation has finished, so every view field stays null
		// until this runs and updateState must not be called earlier.
		initView();
	}

	private void initView() {
		this.eventListener = new BleEventListener();
		statusIcon = (ImageView) findViewById(R.id.set_ble_dev_iv_status);
		statusText = (TextView) findViewById(R.id.set_ble_dev_tv_status);
		promptText = (TextView) findViewById(R.id.set_ble_dev_prompt);
		retryButton = (Button) findViewById(R.id.set_ble_dev_retry);
		retryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The connecting state calls markConnecting, so the scanner is always prepared before
				// setScanning runs.
				updateState(InputDevConnectState.ST_CONNECTING);
				BtLeCommServiceConnector.getInstance().setScanning(true);
			}
		});
		
		backButton = (ImageButton) findViewById(R.id.set_ble_dev_ib_back);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		AILog.d(TAG, "initView");
	}
	
	/**
	 * Hides the panel, restores voice prompts and stops event delivery; it does not stop a scan
	 * that is already running.
	 */
	public void goBack() {
		setVisibility(View.GONE);
		SdsSampleMessages.enableVoicePrompt();
		EventBus.getDefault().unregister(eventListener);
		AILog.d(TAG, "goBack");
	}

	public void checkBleDevStatus() {
		SdsSampleMessages.disableVoicePrompt();
		// EventBus throws if the same subscriber is registered twice, and this method can run
		// again while the panel is already showing.
		if(!EventBus.getDefault().isRegistered(eventListener)) {
			EventBus.getDefault().register(eventListener);
		}
		setVisibility(View.VISIBLE);
		//NOTE 需要启动扫码服务
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if(BtLeCommServiceConnector.getInstance().isConnected()) {
				updateState(InputDevConnectState.ST_CONNECTED);
			} else {
				updateState(InputDevConnectState.ST_CONNECTING);
				// The scan starts 500 ms after the connecting state and markConnecting.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						BtLeCommServiceConnector.getInstance().setScanning(true);
					}
				}, 500);
			}
		} else {
			updateState(InputDevConnectState.ST_NOTSUPPORT);
		}
		AILog.d(TAG, "checkBLeDevStatus");
	}

	/**
	 * This changes only the UI, except that entering the connecting state also calls markConnecting.
	 */
	private void updateState(InputDevConnectState state) {
		// The retry button is visible only after a disconnect; not-supported hides it with
		// INVISIBLE, which keeps its layout space, while the other states use GONE.
		switch (state) {
		case ST_CONNECTING:
			BtLeCommServiceConnector.getInstance().markConnecting();
			statusText.setTextColor(Color.WHITE);
			statusText.setText(getResources().getString(R.string.set_ble_dev_connecting));
			retryButton.setVisibility(View.GONE);
			promptText.setVisibility(View.VISIBLE);
			statusIcon.setImageResource(R.drawable.ic_romote_normal);
			break;
		case ST_CONNECTED:
			statusText.setTextColor(Color.GREEN);
			statusIcon.setImageResource(R.drawable.ic_romote_success);
			statusText.setText(getResources().getString(R.string.set_ble_dev_connected));
			retryButton.setVisibility(View.GONE);
			promptText.setVisibility(View.GONE);
			break;
		case ST_DISCONNECTED:
			statusText.setTextColor(Color.RED);
			statusText.setText(getResources().getString(R.string.set_ble_dev_disconnected));
			retryButton.setVisibility(View.VISIBLE);
			promptText.setVisibility(View.GONE);
			statusIcon.setImageResource(R.drawable.ic_romote_normal);
			break;
		case ST_NOTSUPPORT:
			statusText.setTextColor(Color.RED);
			statusText.setText(getResources().getString(R.string.set_ble_dev_not_supported));
			retryButton.setVisibility(View.INVISIBLE);
			promptText.setVisibility(View.GONE);
			statusIcon.setImageResource(R.drawable.ic_romote_normal);
		default:
			break;
		}
		
	}
	
	/**
	 * EventBus finds onEventMainThread by its name and calls it on the UI thread, which lets
	 * updateState touch the views directly.
	 */
	class BleEventListener {
		 public void onEventMainThread(RemoteKeyEvent event) {
		        if (event != null) {
		            // Messages are matched case-insensitively, and both a plain disconnect and a
		            // timeout end in the disconnected state, which offers retry.
		            if ("scan_input_device_diconnected".equalsIgnoreCase(event.message)) {
						updateState(InputDevConnectState.ST_DISCONNECTED);
					} else if("scan_input_device_not_support".equalsIgnoreCase(event.message)) {
						updateState(InputDevConnectState.ST_NOTSUPPORT);
					} else if("scan_input_device_connected".equalsIgnoreCase(event.message)) {
						updateState(InputDevConnectState.ST_CONNECTED);
					} else if("scan_input_device_timeout".equalsIgnoreCase(event.message)) {
						updateState(InputDevConnectState.ST_DISCONNECTED);
						// Only the timeout and Bluetooth-off cases also speak a prompt; messages
						// that match none of these strings change nothing but are still logged.
						TTSManager.getInstance().speak(new CommTTSInfo(null, "遥控器连接超时", null));
					} else if("scan_input_device_bluetooth_disenable".equalsIgnoreCase(event.message)) {
						TTSManager.getInstance().speak(new CommTTSInfo(null, "请打开手机蓝牙开关后搜索", null));
						updateState(InputDevConnectState.ST_DISCONNECTED);
					} else if("scan_input_device_bluetooth_enable".equalsIgnoreCase(event.message)) {
						// Turning Bluetooth back on returns to connecting, which calls
						// markConnecting, but no scan is started from here.
						updateState(InputDevConnectState.ST_CONNECTING);
					}
		            AILog.e("BluetoothLeHelper", "BluetoothLeEvent event : " + event.toString());
		        }
		    }
	}
	
	
}
