/*
 * Gives call screens a base that accepts every CallManager.CallListener callback and does nothing
 * by default, so subclasses override only the events they handle. It also adds helpers that turn a
 * ContactInfo into display text. Each helper reads the contact's top phone info: the name falls
 * back to that number and is then grouped with spaces, the subtitle prefers caller location over
 * operator, and the raw number is returned unformatted. Recorder start, stop and volume callbacks
 * show a toast, while the other callbacks stay empty.
 */
package com.dorbevan.carrobot.ui.screen;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.view.ToastUtils;
import com.dorbevan.ailbs.bean.BaseInfo;
import com.dorbevan.carrobot.bean.ContactInfo;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.ui.screen.manager.CallManager;

import java.util.Formatter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseCallScreenView extends BaseScreenView implements CallManager.CallListener {

    protected final String CMD_CALL_FEEDBACK_ANSWER = "接听";
    protected final String CMD_CALL_FEEDBACK_DIAL = "呼叫";
    protected final String CMD_CALL_FEEDBACK_REDIAL = "重拨";
    protected final String CMD_CALL_FEEDBACK_CANCEL = "取消";

    private static final String TAG = "BaseCallScreenView";

    public BaseCallScreenView(Context context) {
        this(context, null);
    }

    public BaseCallScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void onCreateView(Context context) {

    }

    @Override
    public void onStart(Bundle args) {
        AILog.d(TAG, "onStart");
    }

    /**
     * Taking focus on resume lets this screen receive the key events that subclasses handle.
     */
    @Override
    public void onResume(Bundle args) {
        requestFocus();
    }


    @Override
    public void onPause() {

    }

    /**
     * Returns null, so this base keeps no state across a stop.
     */
    @Override
    public Bundle onStop() {
        AILog.d(TAG, "onStop");
        return null;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onStateChanged(CallManager.ScreenState screenState) {

    }
    /**
     * Reads the state from the CallManager singleton on each call rather than caching it, so it
     * follows onStateChanged even though that hook is empty here.
     */
    protected CallManager.ScreenState getCurrentState() {
        return CallManager.getInstance().getCurrentState();
    }
    /**
     * A null contact gives "". If the contact has no name, the top number is used instead. The
     * result always goes through formatPhoneNo, so a name made only of digits is regrouped like a
     * number.
     */
    protected String getCallingName(ContactInfo phoneInfo) {
        AILog.i(TAG, "getCallingName : " + phoneInfo);
        String name = "";
        if (phoneInfo != null) {
            name = phoneInfo.getName();
            if (TextUtils.isEmpty(name)) {
                ContactInfo.PhoneInfo info = phoneInfo.getTopPhoneInfo();
                if (info != null) {
                    name = info.getNumber();
                }
            }
        }
        name = formatPhoneNo(name);
        return name;
    }

    /**
     * Matches ASCII digits only, so numbers containing "+", spaces or dashes count as non-numeric
     * and are left unchanged by formatPhoneNo. The pattern also matches "", but formatPhoneNo
     * rules that case out first.
     */
    private static boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        return isNum.matches();
    }

    /**
     * Null or empty input gives "", and non-digit strings are returned as they are. For digit
     * strings, only three shapes are regrouped and every other length passes through unchanged.
     */
    protected static String formatPhoneNo(String phoneNo) {
        if (TextUtils.isEmpty(phoneNo)) {
            phoneNo = "";
        } else {
            AILog.i(TAG, "formatPhoneNo before : " + phoneNo);
            if (isNumeric(phoneNo)) {
                try {
                    if (!TextUtils.isEmpty(phoneNo)) {
                        Formatter formatter = new Formatter();
                        // Example: "01012345678" (11 digits, leading 0) becomes "010 1234 5678";
                        // "075512345678" (12 digits) becomes "0755 1234 5678"; "13812345678" (11
                        // digits, no leading 0) becomes "138 1234 5678"; a 12-digit number that
                        // does not start with 0 is not regrouped.
                        if (phoneNo.startsWith("0")) {
                            if (phoneNo.length() == 11) {
                                phoneNo = formatter.format("%3s %4s %4s", phoneNo.substring(0, 3),
                                        phoneNo.substring(3, 7), phoneNo.substring(7, 11)).toString();
                            } else if (phoneNo.length() == 12) {
                                phoneNo = formatter.format("%4s %4s %4s", phoneNo.substring(0, 4),
                                        phoneNo.substring(4, 8), phoneNo.substring(8, 12)).toString();
                            }
                        } else if (phoneNo.length() == 11) {
                            phoneNo = formatter.format("%3s %4s %4s", phoneNo.substring(0, 3),
                                    phoneNo.substring(3, 7), phoneNo.substring(7, 11)).toString();
                        }
                    }
                } catch (Exception e) {
                    AILog.e(TAG, "formatPhoneNo : " + e.toString());
                }
                AILog.i(TAG, "formatPhoneNo end : " + phoneNo);
            }
        }
        return phoneNo;
    }

    /**
     * Caller location wins over operator; with neither, or with no contact or top phone info, the
     * result is "".
     */
    protected String getCallingSubInfo(ContactInfo phoneInfo) {
        String name = "";
        if (phoneInfo != null) {
            ContactInfo.PhoneInfo info = phoneInfo.getTopPhoneInfo();
            if (info != null) {
                String local = info.getCallerLoc();
                String operator = info.getOperator();
                if (!TextUtils.isEmpty(local)) {
                    name = local;
                } else if (!TextUtils.isEmpty(operator)) {
                    name = operator;
                }
            }
        }
        return name;
    }

    /**
     * Unlike getCallingName, the number is not passed through formatPhoneNo, so callers get the
     * digits as stored.
     */
    protected String getCallingNumber(ContactInfo phoneInfo) {
        String number = "";
        if (phoneInfo != null) {
            ContactInfo.PhoneInfo info = phoneInfo.getTopPhoneInfo();
            if (info != null) {
                number = info.getNumber();
            }
        }
        return number;
    }

    /**
     * This and the following callbacks are intentionally empty defaults; a subclass that needs a
     * call event must override the matching method.
     */
    @Override
    public void onDialAction(ContactInfo mPhoneInfo) {

    }

    @Override
    public void onLoadingAction(String message) {

    }

    @Override
    public void onDisAction(String message) {

    }

    @Override
    public void onCallInConfirmAction(ContactInfo callInfo) {

    }

    @Override
    public void onSelectAction(List<BaseInfo> infos) {

    }

    @Override
    public void onSelectIndexAction(UIAction action) {

    }

    @Override
    public void onPageAction(UIAction action) {

    }

    @Override
    public void onCallStartAction(ContactInfo callInfo) {

    }

    @Override
    public void onCallOffhookAction(ContactInfo callInfo) {

    }

    @Override
    public void onCallEndAction(ContactInfo callInfo, boolean isLocalOrEnd) {

    }

    @Override
    public void onMissCallAction(String message, List<BaseInfo> infos) {

    }

    @Override
    public void onCallDirectAction(ContactInfo callInfo) {
    }

    @Override
    public void onCountDownStartAction(ContactInfo callInfo) {
    }

    @Override
    public void onRecorderDetectVoice() {
    }


    @Override
    public void onRecorderError(int errorCode) {

    }


    @Override
    public void onRecorderResult(String message) {

    }


    /**
     * The three recorder toasts below fire on every callback; onRecorderRms in particular toasts
     * on each volume report.
     */
    @Override
    public void onRecorderStop() {
        ToastUtils.showToast(getContext(),"停止录音");
    }

    @Override
    public void onRecorderStart() {
        ToastUtils.showToast(getContext(),"开始录音");
    }

    @Override
    public void onRecorderRms(float volume) {
        ToastUtils.showToast(getContext(),"音量:"+volume);
    }

    @Override
    public void onCallCancelAction() {
    }

    @Override
    public void onCallTerminateAction() {
    }

    @Override
    public void onTipCallDlgAction(UIAction action) {
    }

    @Override
    public void onExitAction(UIAction action) {

    }

}
