/*
 * Wraps Android telephony for placing, probing, ending and detecting phone calls. call hands the
 * number to the dialer as an ACTION_CALL intent. checkTelephonyAvailable asks
 * getTelephonyInterface, which reaches the hidden ITelephony binder by reflection, and reports
 * whether one came back. endCall goes through TelecomManager instead, isInCall reads the call
 * state, and sendHeadsetHook simulates a full headset-button press. Only checkTelephonyAvailable
 * and endCall touch the shared static flag, so it reflects whichever of the two ran last.
 */
package com.dorbevan.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.LauncherApplication;

import java.lang.reflect.Method;

/**
 * 对运营商接口调用的工具类，实现电话功能
 */
public class CallUtils {
    private static final String TAG = "CallUtils";
    /**
     * Written by checkTelephonyAvailable and endCall. It holds the result of the last one and stays
     * false until that method runs.
     */
    public static boolean available = false;//是否可用

    /**
     * 拨打电话
     * @param context 播打电话需要的上下文环境
     * @param number  被播打的电话号码
     */
    public static void call(Context context, String number){
        AILog.d(TAG, "tel:" + number);
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + number));
            // NEW_TASK is required when the context is not an Activity; without it startActivity
            // throws.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (SecurityException e) {
            e.printStackTrace();
            // ACTION_CALL throws SecurityException without the CALL_PHONE permission. The hint is
            // shown on the application context rather than the caller's, so it does not depend on
            // what kind of context was passed in.
            Toast.makeText(LauncherApplication.getInstance(),"请开启打电话权限...",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 通过反射得到ITelephony对象
     * @param context 当前的上下文环境
     * @return 返回调用运营商接口的对象，失败时为null
     */
    private static ITelephony getTelephonyInterface(Context context) {
        ITelephony iTelephony = null;
        TelephonyManager telephony = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Class<TelephonyManager> c = TelephonyManager.class;
            // getITelephony is a hidden method declared on TelephonyManager itself, so
            // getDeclaredMethod plus setAccessible is needed. If the platform lacks it or blocks
            // access, the catch below leaves the result null.
            Method getITelephonyMethod = c.getDeclaredMethod("getITelephony");
            getITelephonyMethod.setAccessible(true);
            iTelephony = (ITelephony) getITelephonyMethod.invoke(telephony);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iTelephony;
    }

    /**
     *  模拟按下耳机中的按钮
     * @param context 当前的上下文环境
     */
    public static void sendHeadsetHook(Context context){
        Intent keyDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_HEADSETHOOK);
        keyDown.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
        // Only receivers holding CALL_PRIVILEGED get the broadcast; a down event followed by an up
        // event forms one complete press.
        context.sendOrderedBroadcast(keyDown, "android.permission.CALL_PRIVILEGED");

        Intent keyUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
        KeyEvent keyEvent2 = new KeyEvent(KeyEvent.ACTION_UP,
                KeyEvent.KEYCODE_HEADSETHOOK);
        keyUp.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent2);
        context.sendOrderedBroadcast(keyUp, "android.permission.CALL_PRIVILEGED");
    }

    /**
     * 判断方法接口当前是否可用
     * @param context 当前的上下文环境
     * @return true为可用，否则为不可用
     */
    public static boolean checkTelephonyAvailable(Context context) {
        // Reset first so a probe that throws still reports false.
        available = false;
        try {
            ITelephony iTelephony = getTelephonyInterface(context);
            if(iTelephony == null){
                AILog.w(TAG,"ITelephony = null");
            }else {
                available = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            available = false;
        }
        return available;
    }

    /**
     * 挂断电话：平台的 ITelephony 已没有 endCall，由 TelecomManager 挂断
     * @param context 当前的上下文环境
     * @return true为已挂断，否则为失败
     */
    public static boolean endCall(Context context) {
        // TelecomManager.endCall returns whether a call was ended, and that result also overwrites
        // the shared flag.
        available = ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
        return available;
    }

    /**
     * 当前是否处于通话中
     * @param context 当前的上下文环境
     * @return true为当前正在通话中，否则不是
     */
    public static boolean isInCall(Context context){
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Both RINGING and OFFHOOK count, so an unanswered incoming call also returns true.
        return telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }
}
