/*
 * Collects two integer speeds from the user, pairs the first with the fixed speed 40 and the
 * second with 90, and derives a slope and offset that map the user's values onto those fixed
 * speeds. submitSpeed validates the entries, undoes the currently stored ratios, fits a line
 * through the two pairs and sends it over the shared SocketClient; nothing is saved at that point.
 * The save happens only in socketMessageListener, which show registers and hide removes, when the
 * device answers a setspeedfactor message with data ok. That reply handler repeats the same
 * computation from the field text and stores the result with PrefHelper. One lazily created Toast
 * is reused for every message.
 */
package com.dorbevan.carrobot.ui.set;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.carrobot.android.socketconnect.listener.SocketCallback;
import com.carrobot.android.socketconnect.listener.SocketMessageListener;
import com.carrobot.android.socketconnect.socket.SocketClient;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.countly.EventNameMapper;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.upgrade.download.UpgradeManager;
import com.dorbevan.util.DeviceUtils;
import com.dorbevan.util.PrefHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置车速
 */
public class SetCarSpeedView extends RelativeLayout implements View.OnClickListener {

    /**
     * Fixed speeds the two entries are paired with: the fitted line maps the first entry to 40 and
     * the second to 90.
     */
    private static final float VEHICLE_SPEED_1 = 40.0F;
    private static final float VEHICLE_SPEED_2 = 90.0F;

    private ImageButton backButton;
    private EditText   speedEditText1;
    private EditText   speedEditText2;
    private Button     okButton;
    /**
     * Created on the first showToast call and reused after that, so a new message replaces the one
     * on screen.
     */
    private Toast      toast;
    private static final String TAG = SetCarSpeedView.class.getSimpleName();

    public SetCarSpeedView(Context context) {
        super(context);
    }

    public SetCarSpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SetCarSpeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Child views exist only after inflation, so the fields used by show, hide and submitSpeed
     * stay null until this has run.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.set_car_speed_ib_back);
        backButton.setOnClickListener(this);
        speedEditText1 = (EditText) findViewById(R.id.set_carrobot_speed_et_1);
        speedEditText2 = (EditText) findViewById(R.id.set_carrobot_speed_et_2);
        okButton = (Button) findViewById(R.id.set_car_speed_ok);
        okButton.setOnClickListener(this);

        // Touching the panel background hides the keyboard; returning false leaves the touch
        // unconsumed so normal handling continues.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                DeviceUtils.hideSoftInputFromActivity(getContext());
                return false;
            }
        });
    }

    /**
     * Clears both fields, rebinds the action-key handling and attaches the reply listener; the
     * focus request on the first field is posted 200 ms later rather than made at once.
     */
    public void show() {
        SdsSampleMessages.disableVoicePrompt();
        setVisibility(VISIBLE);
        speedEditText1.setText("");
        speedEditText1.setTag("carrobot_speed_et_1");
        setEnterKeyListener(speedEditText1);
        speedEditText2.setText("");
        speedEditText2.setTag("carrobot_speed_et_2");
        setEnterKeyListener(speedEditText2);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                speedEditText1.requestFocus();
            }
        }, 200);
        // Registering here is what lets the setspeedfactor reply reach this view; hide removes the
        // listener again.
        SocketClient.getInstance().addMessageListener(socketMessageListener);
    }

    public void hide() {
        DeviceUtils.hideSoftInputFromActivity(getContext());
        setVisibility(GONE);
        SdsSampleMessages.enableVoicePrompt();
        SocketClient.getInstance().removeMessageListener(socketMessageListener);
    }

    /**
     * Reads both entries and, if they pass every check, sends the fitted slope and offset. Input
     * that Integer.valueOf cannot parse, such as an empty field, a decimal like 45.5 or
     * non-digits, leaves the value at 0.
     */
    private void submitSpeed() {
        float realSpeed1 = 0;
        try {
            realSpeed1 = Integer.valueOf(speedEditText1.getText().toString()).intValue();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        float realSpeed2 = 0;
        try {
            realSpeed2 = Integer.valueOf(speedEditText2.getText().toString()).intValue();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Zero, from a failed parse or a typed 0, is rejected before any range check or division.
        if (realSpeed1 == 0 || realSpeed2 == 0) {
            showToast(R.string.set_car_speed_fail);
        } else if (realSpeed1 == realSpeed2) {
            showToast(R.string.set_car_carrobot_speed_same_fail);
        } else if (Math.abs(VEHICLE_SPEED_1 - realSpeed1) > 20 || Math.abs(VEHICLE_SPEED_2 - realSpeed2) > 20) {
            showToast(R.string.set_car_carrobot_speed_20_fail);
        } else if (!isValidSpeed(realSpeed1) || !isValidSpeed(realSpeed2)) {
            showToast(R.string.set_car_carrobot_speed_200_fail);
        } else if (!isValidSpeed(VEHICLE_SPEED_1) || !isValidSpeed(VEHICLE_SPEED_2)) {
            showToast(R.string.set_car_carrobot_speed_200_fail);
        } else {
            AILog.d(TAG, "user input speed carrobot_speed_1:" + realSpeed1 + ",carrobot_speed_2:" + realSpeed2 + "\ninstrument_speed_1:" + VEHICLE_SPEED_1 + ",instrument_speed_2:" + VEHICLE_SPEED_2);
            // Used as slope at index 0 and offset at index 1, the same order this class saves with
            // setVehicleRatios.
            float[] ratios = PrefHelper.getVehicleRatios(LauncherApplication.getInstance());
            // Both entries must be strictly greater than the stored offset before the mapping is
            // undone.
            if (realSpeed1 <= ratios[1] || realSpeed2 <= ratios[1]) {
                showToast(R.string.set_car_carrobot_speed_ratio_fail);
            } else {
                AILog.e(TAG, "ratio[0]:" + ratios[0] + ",ratio[1]:" + ratios[1]);
                // Undoes the current mapping y = ratios[0] * x + ratios[1], so the new line is
                // fitted to uncorrected values; with ratios {1, 0} the entries pass through
                // unchanged.
                float carrobot_speed_01 = (realSpeed1 - ratios[1]) / ratios[0];
                float carrobot_speed_02 = (realSpeed2 - ratios[1]) / ratios[0];
                AILog.d(TAG, "modify input speed carrobot_speed_1:" + carrobot_speed_01 + ",carrobot_speed_2:" + carrobot_speed_02 + "\ninstrument_speed_1:" + VEHICLE_SPEED_1 + ",instrument_speed_2:" + VEHICLE_SPEED_2);
                // Fits the line through (raw1, 40) and (raw2, 90). With ratios {1, 0} and entries
                // 45 and 95: speedRatio = (40 - 90) / (45 - 95) = 1 and fixedRatio = (45 * 90 - 40
                // * 95) / (45 - 95) = -5, so 45 maps to 40 and 95 to 90.
                float speedRatio = (VEHICLE_SPEED_1 - VEHICLE_SPEED_2) / (carrobot_speed_01 - carrobot_speed_02);
                float fixedRatio = (carrobot_speed_01 * VEHICLE_SPEED_2 - VEHICLE_SPEED_1 * carrobot_speed_02) / (carrobot_speed_01 - carrobot_speed_02);
                AILog.d(TAG, "carSpeedRatios speedRatio:" + speedRatio + ",fixedRatio:" + fixedRatio);
                // Only sends; the new ratios are stored later by socketMessageListener once the
                // device confirms.
                sendSpeedFactor(speedRatio, fixedRatio);
            }
        }
    }

    /**
     * 设置   键盘Enter键监听
     */
    private void setEnterKeyListener(final EditText editText) {
        // From the first field the action key moves focus to the second; from the second, if
        // either field parses to 0 focus returns to the first, otherwise the keyboard is hidden
        // and focus cleared. Returning true consumes every action, including those outside the
        // listed cases.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_UNSPECIFIED:
                    case EditorInfo.IME_ACTION_NONE:
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_SEARCH:
                    case EditorInfo.IME_ACTION_NEXT:
                    case EditorInfo.IME_ACTION_DONE:
                        if (editText == speedEditText1) {
                            speedEditText2.requestFocus();
                        } else if (editText == speedEditText2) {
                            float realSpeed1 = 0;
                            try {
                                realSpeed1 = Integer.valueOf(speedEditText1.getText().toString()).intValue();
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            float realSpeed2 = 0;
                            try {
                                realSpeed2 = Integer.valueOf(speedEditText2.getText().toString()).intValue();
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            if (realSpeed1 == 0 || realSpeed2 == 0) {
                                speedEditText1.requestFocus();
                            } else {
                                DeviceUtils.hideSoftInput(LauncherApplication.getInstance(), speedEditText2);
                                speedEditText2.clearFocus();
                            }
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * speed <= 0 或 speed >= 200 返回false
     *
     * @param speed 待校验车速
     * @return true 合适， false 不合适
     */
    private boolean isValidSpeed(float speed) {
        return speed > 0 && speed < 200;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.set_car_speed_ib_back:
                hide();
                break;
            case R.id.set_car_speed_ok:
                submitSpeed();
                break;
        }
    }

    /**
     * Only type 1 messages whose msg equals setspeedfactor, ignoring case, are handled: data ok
     * saves the ratios, closes the view and reports the event, any other data shows the
     * send-failure toast. Any exception, such as a message that is not JSON, is caught and only
     * printed.
     */
    private SocketMessageListener socketMessageListener = new SocketMessageListener() {
        @Override
        public void onMessageReceived(int type, String message) {
            try {
                if (type == 1) {
                    JSONObject jsonObject = new JSONObject(message);
                    String msg = jsonObject.optString("msg");
                    if (msg.equalsIgnoreCase("setspeedfactor")) {
                        if ("ok".equals(jsonObject.optString("data"))) {
                            // Recomputes from the fields as they read when the reply arrives and
                            // from the ratios still stored, since nothing was saved on send; this
                            // must stay identical to the computation in submitSpeed for the stored
                            // pair to match the pair sent.
                            float realSpeed1 = 0;
                            try {
                                realSpeed1 = Integer.valueOf(speedEditText1.getText().toString()).intValue();
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            float realSpeed2 = 0;
                            try {
                                realSpeed2 = Integer.valueOf(speedEditText2.getText().toString()).intValue();
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            AILog.d(TAG, "user input speed carrobot_speed_1:" + realSpeed1 + ",carrobot_speed_2:" + realSpeed2 + "\ninstrument_speed_1:" + VEHICLE_SPEED_1 + ",instrument_speed_2:" + VEHICLE_SPEED_2);
                            float[] ratios = PrefHelper.getVehicleRatios(LauncherApplication.getInstance());
                            if (realSpeed1 <= ratios[1] || realSpeed2 <= ratios[1]) {
                                showToast(R.string.set_car_carrobot_speed_ratio_fail);
                                return;
                            } else {
                                AILog.e(TAG, "ratio[0]:" + ratios[0] + ",ratio[1]:" + ratios[1]);
                                float carrobot_speed_01 = (realSpeed1 - ratios[1]) / ratios[0];
                                float carrobot_speed_02 = (realSpeed2 - ratios[1]) / ratios[0];
                                AILog.d(TAG, "modify input speed carrobot_speed_1:" + carrobot_speed_01 + ",carrobot_speed_2:" + carrobot_speed_02 + "\ninstrument_speed_1:" + VEHICLE_SPEED_1 + ",instrument_speed_2:" + VEHICLE_SPEED_2);
                                float speedRatio = (VEHICLE_SPEED_1 - VEHICLE_SPEED_2) / (carrobot_speed_01 - carrobot_speed_02);
                                float fixedRatio = (carrobot_speed_01 * VEHICLE_SPEED_2 - VEHICLE_SPEED_1 * carrobot_speed_02) / (carrobot_speed_01 - carrobot_speed_02);
                                AILog.d(TAG, "carSpeedRatios speedRatio:" + speedRatio + ",fixedRatio:" + fixedRatio);
                                // Saving changes what getVehicleRatios returns, so the next
                                // calibration undoes this new line instead of the old one.
                                PrefHelper.setVehicleRatios(LauncherApplication.getInstance(), speedRatio, fixedRatio);
                                hide();
                                CountlyTracker.reportEvent(EventNameMapper.buildEvent("setSpeed", "setSpeedOk"));
                                showToast(R.string.set_car_speed_sucess);
                            }
                        } else {
                            showToast(R.string.set_car_speed_send_fail);
                        }
                        AILog.d(TAG, "onMessageReceived setSpeedFactor:" + jsonObject.toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Sends only when the socket is connected and the first part of the stored device ROM version
     * parses to at least 17; otherwise shows the matching toast. The data field carries slope and
     * offset as one space-separated string, for example "1.0 -5.0".
     */
    private void sendSpeedFactor(float speedRatio, float fixedRatio) {
        if (SocketClient.getInstance().isConnected()) {//send speed to mini
            String currentMiniRomVersion = PrefHelper.getMiniRomVersion(LauncherApplication.getInstance());
            boolean hasSetCarSpeedRom = UpgradeManager.getInstance().parseVersion(currentMiniRomVersion)[0] >= 17;
            if (hasSetCarSpeedRom) {
                AILog.d(TAG, "onMessageReceived speedRatio:" + speedRatio + ",fixedRatio:" + fixedRatio);
                JSONObject speedFactor = new JSONObject();
                try {
                    speedFactor.put("msg", "setspeedfactor");
                    speedFactor.put("data", speedRatio + " " + fixedRatio);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                SocketClient.getInstance().sendMessage(speedFactor.toString(), new SocketCallback() {
                    @Override
                    public void onSuccess(String s) {
                        // Success here means the message went out, not that the device accepted
                        // it; acceptance arrives through socketMessageListener.
                        showToast(R.string.transfer_data_to_mini);
                    }

                    @Override
                    public void onFailure(String s) {
                        showToast(R.string.set_car_speed_send_fail);
                    }
                });
                AILog.d(TAG, "requestDataByJson speedFactor:" + speedFactor.toString());
            } else {
                showToast(R.string.set_bright_has_bright_rom_prompt);
            }
        } else {
            showToast(R.string.set_car_carrobot_speed_device_disconnected);
        }
    }

    /**
     * Built with the application context; setText on the reused instance swaps its text, so a
     * later call overwrites the message instead of queueing a second toast.
     */
    private void showToast(int resId) {
        if (null == toast) {
            toast = Toast.makeText(LauncherApplication.getInstance(), resId, Toast.LENGTH_SHORT);
        }
        toast.setText(resId);
        toast.show();
    }

}
