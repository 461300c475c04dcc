/*
 * Settings panel for the limit feature: a toggle whose state is stored in PrefHelper and announced
 * by speech, and a plate entry split into a one-character province prefix and the remaining
 * characters. Saving joins the province and the upper-cased entry, checks it with CarNumberUtils
 * and stores it, while show reloads the stored plate each time the panel opens. The province comes
 * from ProvinceDialog, whose open and close events flip the arrow icon. The static isNavigating
 * flag picks the spoken text when the limit is turned off, and an optional VoidCallback runs when
 * the panel is hidden.
 */
package com.dorbevan.carrobot.ui.set;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.aibase.phone.NetworkStateUtil;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.callback.VoidCallback;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.countly.EventNameMapper;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.TTSInfo;
import com.dorbevan.carrobot.tts.bean.TipTTSInfo;
import com.dorbevan.carrobot.ui.common.ProvinceDialog;
import com.dorbevan.util.CarNumberTransformation;
import com.dorbevan.util.CarNumberUtils;
import com.dorbevan.util.DeviceUtils;
import com.dorbevan.util.PrefHelper;
import com.dorbevan.util.ToastUtils2;

/**
 * 限行
 */
public class SetLimitCarView extends RelativeLayout implements View.OnClickListener {

    private ImageButton      backButton;
    private ImageButton      clearButton;
    private ToggleButton     limitToggle;
    private TextView         provinceText;
    private ImageButton      arrowButton;
    private EditText         carNumberEditText;
    private Button           saveButton;
    private VoidCallback     pageBackListener;
    /**
     * Shared by all instances and read only when the toggle turns off, to choose the navigation
     * variant of the spoken text.
     */
    public  static boolean   isNavigating     = false;

    public SetLimitCarView(Context context) {
        super(context);
    }

    public SetLimitCarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SetLimitCarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    private void initViews() {
        // Order matters: views are looked up first, then the stored toggle state and plate are
        // restored, and only then are the listeners attached.
        backButton = (ImageButton) findViewById(R.id.ib_limit_car_back);
        backButton.setOnClickListener(this);
        arrowButton = (ImageButton) findViewById(R.id.ib_arrow);
        limitToggle = (ToggleButton) findViewById(R.id.tb_limit_state);
        provinceText = (TextView) findViewById(R.id.tv_province_name);
        LinearLayout selectProvinceLayout = (LinearLayout) findViewById(R.id.ll_select_province);
        selectProvinceLayout.setOnClickListener(this);
        carNumberEditText = (EditText) findViewById(R.id.et_car_number);
        carNumberEditText.setTransformationMethod(new CarNumberTransformation());
        clearButton = (ImageButton) findViewById(R.id.ib_clear);
        clearButton.setOnClickListener(this);
        saveButton = (Button) findViewById(R.id.bt_save_car_number);
        saveButton.setOnClickListener(this);
        // Set before bindListeners, so restoring the stored state does not fire the change
        // listener and neither speaks nor reports an event.
        limitToggle.setChecked(PrefHelper.isLimitStateOn(getContext()));
        loadCarNumber();
        bindListeners();
    }

    private void bindListeners() {
        // Every change, from a tap or from toggleLimit, stores the new state, speaks it and
        // reports an open or close event.
        limitToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    PrefHelper.setLimitStateOn(getContext(), true);
                    speakLimitState(true);
                    CountlyTracker.reportEvent(EventNameMapper.buildEvent("Setting", "car_limit_open"));
                } else {
                    PrefHelper.setLimitStateOn(getContext(), false);
                    speakLimitState(false);
                    CountlyTracker.reportEvent(EventNameMapper.buildEvent("Setting", "car_limit_close"));
                }
            }
        });

        carNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows only while the field holds text and has focus; this
                // watcher and the focus listener below apply the same rule from both sides.
                if (!TextUtils.isEmpty(s) && carNumberEditText.hasFocus()) {
                    clearButton.setVisibility(VISIBLE);
                } else {
                    clearButton.setVisibility(INVISIBLE);
                }
            }
        });

        carNumberEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus re-checks the text, and losing focus always hides the clear
                // button.
                if (hasFocus) {
                    if (!TextUtils.isEmpty(carNumberEditText.getText().toString())) {
                        clearButton.setVisibility(VISIBLE);
                    } else {
                        clearButton.setVisibility(INVISIBLE);
                    }
                } else {
                    clearButton.setVisibility(INVISIBLE);
                }
            }
        });

    }


    /**
     * 限行开启或是关闭的语音播报
     *
     * @param limitOn true 开启， false 关闭
     */
    private void speakLimitState(boolean limitOn) {
        // Both branches build a TipTTSInfo whose listener only logs completion or error.
        TipTTSInfo ttsInfo = null;
        if (limitOn) {
            ttsInfo = new TipTTSInfo(getResources().getString(R.string.set_limit_car_on), new TTSInfo.Listener() {
                @Override
                public void onComplete() {
                    AILog.d("SetLimitCarView", "tts onComplete.");
                }

                @Override
                public void onError() {
                    AILog.d("SetLimitCarView", "tts onError.");
                }
            });
        } else {
            String ttsText = isNavigating ? getResources().getString(R.string.set_limit_car_off_navi) : getResources().getString(R.string.set_limit_car_off);
            ttsInfo = new TipTTSInfo(ttsText, new TTSInfo.Listener() {
                @Override
                public void onComplete() {
                    AILog.d("SetLimitCarView", "tts onComplete.");
                }

                @Override
                public void onError() {
                    AILog.d("SetLimitCarView", "tts onError.");
                }
            });
        }
        // Any tip speech already playing is stopped first, so rapid toggling speaks only the
        // latest state.
        TTSManager.getInstance().stop(TTSInfo.TTSType.TipType);
        TTSManager.getInstance().speak(ttsInfo);
    }

    /**
     * 车辆车牌号加载
     */
    private void loadCarNumber() {
        // Default prefix when no plate is stored; a stored plate replaces it with its first
        // character and puts the rest in the field, so 京A12345 shows 京 and A12345.
        provinceText.setText("京");
        String carPlateNumber = PrefHelper.getLimitNumber(getContext());
        AILog.d("SetLimitCarView", "carPlateNumber:" + carPlateNumber);
        if (!TextUtils.isEmpty(carPlateNumber)) {
            provinceText.setText(carPlateNumber.substring(0, 1));
            carNumberEditText.setText(carPlateNumber.substring(1, carPlateNumber.length()));
        } else {
            carNumberEditText.setText("");
            clearButton.setVisibility(INVISIBLE);
        }
    }


    public void show() {
        // Opening the panel clears the red-point flag and reloads the stored plate, which discards
        // edits that were not saved.
        PrefHelper.setLimitRedPoint(getContext(), false);
        loadCarNumber();
        SdsSampleMessages.disableVoicePrompt();
        setVisibility(VISIBLE);
    }

    public void hide() {
        // The page-back callback runs before the keyboard and panel are hidden.
        if (pageBackListener != null)
            pageBackListener.call();
        DeviceUtils.hideSoftInputFromActivity(getContext());
        setVisibility(GONE);
        SdsSampleMessages.enableVoicePrompt();
    }

    public void setOnPageBackListener(VoidCallback listener) {
        pageBackListener = listener;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_limit_car_back:
                hide();
                break;
            case R.id.ll_select_province:
                // select province
                ProvinceDialog.getInstance(getContext()).show(getContext(), provinceText.getText().toString(), new ProvinceDialog.ProvinceSelectListener() {
                    @Override
                    public void onProvinceSelected(String province) {
                        provinceText.setText(province);
                    }
                }, new ProvinceDialog.DialogListener() {
                    @Override
                    public void onShow() {
                        updateArrow(true);
                    }

                    @Override
                    public void onDismiss() {
                        updateArrow(false);
                    }
                });
                break;
            case R.id.ib_clear:
                carNumberEditText.setText("");
                break;
            case R.id.bt_save_car_number:
                // Without a network nothing is checked or stored, only a toast is shown.
                if (!NetworkStateUtil.isNetWorkOK()) {
                    ToastUtils2.show(R.string.set_rom_upgrade_fail_net_info);
                    return;
                }
                String provinceName = provinceText.getText().toString();
                // Trimmed before validation, so surrounding spaces do not count toward the
                // required length.
                String carNumber = carNumberEditText.getText().toString().trim();
                AILog.e("SetLimitCarView", "provinceName:" + provinceName + ",carNumber:" + carNumber);
                if (TextUtils.isEmpty(provinceName)) {
                    ToastUtils2.show(getResources().getString(R.string.province_no_null));
                    return;
                }

                // The part after the province must be exactly 6 characters after trimming, so a
                // 7-character entry fails here before the format check.
                if (TextUtils.isEmpty(carNumber) || carNumber.length() != 6) {
                    ToastUtils2.show(getResources().getString(R.string.carnumber_no_null));
                    return;
                }
                // Validation and storage both use the upper-cased entry, so a1b2c3 is saved as
                // A1B2C3 after the province.
                if (CarNumberUtils.isCarNumber(provinceName + carNumber.toUpperCase())) {
                    String carPlateNumber = PrefHelper.getLimitNumber(getContext());
                    String carPlateNumberNew = provinceName + carNumber.toUpperCase();
                    // The modify event fires only when a different plate, ignoring case, was
                    // stored before; the save event below fires on every successful save.
                    if (!TextUtils.isEmpty(carPlateNumber) && !carPlateNumber.equalsIgnoreCase(carPlateNumberNew)) {
                        CountlyTracker.reportEvent(EventNameMapper.buildEvent("Setting", "car_limit_modify_sucess"));//修改车牌且保存成功
                    }

                    PrefHelper.setLimitNumber(getContext(), provinceName + carNumber.toUpperCase());
                    AILog.d("SetLimitCarView", carPlateNumberNew, LogLevel.RELEASE);
                    CountlyTracker.reportEvent(EventNameMapper.buildEvent("Setting", "car_limit_save_sucess"));//保存车牌成功
                    ToastUtils2.show(getResources().getString(R.string.save_car_number_succeed));
                    carNumberEditText.clearFocus();
                } else {
                    if (!(carNumber.length() == 6)) {
                        ToastUtils2.show(getResources().getString(R.string.input_car_number_failure));
                        return;
                    }
                    ToastUtils2.show(getResources().getString(R.string.input_car_number_failure_char));
                }
                break;
        }
    }

    /**
     * true shows the up arrow while the dialog is open; false restores the down arrow.
     */
    private void updateArrow(boolean isPlus) {
        if (isPlus) {
            arrowButton.setBackground(getResources().getDrawable(R.drawable.ic_select_province_up));
        } else {
            arrowButton.setBackground(getResources().getDrawable(R.drawable.ic_select_province_down));
        }
    }

    /**
     * setChecked fires the change listener when the state changes, so this stores, speaks and
     * reports exactly as a tap does.
     */
    public void toggleLimit() {
        if (limitToggle.isChecked()) {
            limitToggle.setChecked(false);
        } else {
            limitToggle.setChecked(true);
        }
    }
}
