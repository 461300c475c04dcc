/*
 * Describes one setting change as a Type plus an optional extra string, together with the callback
 * that receives its result. The nested Type enum pairs each constant with a fixed command name and
 * maps names back to constants. A caller either supplies its own ResultCallback, or passes a
 * SettingTask and gets a built-in callback that speaks any returned tip and then calls the task's
 * notifyComplete.
 */
package com.dorbevan.carrobot.event;

import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.sds.task.SettingTask;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.TTSInfo;
import com.dorbevan.carrobot.tts.bean.TipTTSInfo;

public class SettingEvent {

    public static enum Type {
        /**
         * 打开道路实况
         */
        TYPE_OPENROAD("OPENROAD"),
        /**
         * 关闭道路实况
         */
        TYPE_CLOSEROAD("CLOSEROAD"),
        /**
         * 导航模式切换到地图模式
         */
        TYPE_NAVIMODE_MAP("MAPNAVIMODE"),
        /**
         * 导航模式切换到轻松模式
         */
        TYPE_NAVIMODE_EASY("EASYNAVIMODE"),
        /**
         * 打开探测
         */
        TYPE_OPENWATCHDOGD("OPENWATCHDOG"),
        /**
         * 关闭探测
         */
        TYPE_CLOSEWATCHDOG("CLOSEWATCHDOG"),
        /**
         * 打开热点
         */
        TYPE_OPENHOTPOT("OPENHOTSPOT"),
        /**
         * 关闭热点
         */
        TYPE_CLOSEHOTPOT("CLOSEHOTSPOT"),
        /**
         * 热点切换
         */
        TYPE_MODIFIHOTPOT("MODIFIHOTSPOT"),
        /**
         * 切换到百度地图
         */
        TYPE_BD_MAP("BAIDUMAP"),
        /**
         * 切换到高德地图
         */
        TYPE_GD_MAP("GAODEMAP"),
        /**
         * 找相同频率的FM
         */
        TYPE_FMTX_CHANGE_FREQ("HITFM"),
        /**
         * 亮度调低
         */
        TYPE_BRIGHT_DOWN("DECREASELIGHT"),
        /**
         * 亮度调高
         */
        TYPE_BRIGHT_UP("INCREASELIGHT"),
        /**
         * 断开Wifi
         */
        TYPE_DISCONNECT_WIFI("CLOSEWIFI"),
        /**
         * 连接Wifi
         */
        TYPE_CONNECT_WIFI("OPENWIFI"),

        /**
         * 关闭摄像头手势识别
         */
        TYPE_GESTRUE_OFF("CLOSEGESTURE"),
        /**
         * 打开摄像头手势识别
         */
        TYPE_GESTRUE_ON("OPENGESTURE"),
        /**
         * 打开新版本检测
         */
        TYPE_AUTOUPDATE_ON("OPENAUTOUPDATE"),
        /**
         * 关闭新版本检测
         */
        TYPE_AUTOUPDATE_OFF("CLOSEAUTOUPDATE"),
        /**
         * 断开蓝牙遥控器
         */
        TYPE_KEYBRORD_DISCONNECT("DISCONNECTREMOTE"),
        /**
         * 连接蓝牙遥控器
         */
        TYPE_KEYBRORD_CONNECT("CONNECTREMOTE"),

        /**
         * 语音唤醒
         */
        TYPE_OPENCHAT("OPENCHAT"),
        /**
         * 关闭
         */
        TYPE_CLOSECHAT("CLOSECHAT"),
        /**
         * FM模式为考拉电台
         */
        TYPE_USEKAOLA("KAOLAFM"),
        /**
         * FM模式为喜马拉雅电台
         */
        TYPE_USEXMLY("XIMALAYAFM"),
        /**
         * 微信自动回复文本消息
         */
        TYPE_TEXTWC("TEXTREPLY"),
        /**
         * 微信自动回复语音消息
         */
        TYPE_AUDIOWC("AUDIOREPLY"),
        /**
         * 说话录音开关打开
         */
        TYPE_RECORDER_ON("OPENRECORDER"),
        /**
         * 说话录音开关关闭
         */
        TYPE_RECORDER_OFF("CLOSERECORDER"),
        /**
         * 亮度调整
         */
        TYPE_SETBRIGHT("SETBRIGHT"),

        /**
         * 切换到appmap
         */
        TYPE_APP_MAP("OWNMAP");

        /**
         * Command name matched by getType; it must stay unique across constants, since getType
         * returns the first match.
         */
        private String mVal = null;

        private Type(String val) {
            mVal = val;
        }

        public String getName() {
            return mVal;
        }

        /**
         * Linear scan using case-sensitive equals; returns null for an unknown name or a null
         * argument, so callers must check the result.
         */
        public static Type getType(String val) {

            for (Type t : Type.values()) {
                if (t.getName().equals(val)) {
                    return t;
                }
            }
            return null;
        }


    }

    public interface ResultCallback {
        void onResult(String tips);
    }

    private String extra;
    private SettingTask task;
    private Type type;
    private ResultCallback callback;

    /**
     * Leaves task null, so only the given callback sees the result and notifyTaskComplete does
     * nothing for such events.
     */
    public SettingEvent(Type type, String extra, ResultCallback callback) {
        this.type = type;
        this.extra = extra;
        this.callback = callback;
    }

    /**
     * Builds a callback that completes the task only after any tip has finished speaking, so the
     * task does not finish while its announcement is still pending.
     */
    public SettingEvent(SettingTask task, Type type, String extra) {
        this.task = task;
        this.type = type;
        this.extra = extra;
        this.callback = new ResultCallback() {
            @Override
            public void onResult(String tips) {
                AILog.d("SettingEvent", "execute() complete. tts:" + tips);
                // An empty or null tip skips speech and completes the task at once.
                if (TextUtils.isEmpty(tips)) {
                    notifyTaskComplete();
                } else {
                    // Both listener outcomes complete the task, so it finishes whether speech
                    // succeeds or fails.
                    TipTTSInfo ttsInfo = new TipTTSInfo(tips, new TTSInfo.Listener() {
                        @Override
                        public void onComplete() {
                            AILog.d("SettingEvent", "tts onComplete.");
                            notifyTaskComplete();
                        }

                        @Override
                        public void onError() {
                            AILog.d("SettingEvent", "tts onError.");
                            notifyTaskComplete();
                        }
                    });
                    // Stops any tip-type speech still playing before this tip is spoken.
                    TTSManager.getInstance().stop(TTSInfo.TTSType.TipType);
                    TTSManager.getInstance().speak(ttsInfo);
                }
            }
        };
    }

    /**
     * Guards against events built by the first constructor, which carry no task.
     */
    private void notifyTaskComplete() {
        if (task != null) {
            AILog.d("SettingEvent", task + " onTaskComplete.");
            task.notifyComplete();
        }
    }

    public Type getType() {
        return type;
    }

    public String getExtra() {
        return extra;
    }

    public ResultCallback getCallback() {
        return callback;
    }

    @Override
    public String toString() {
        // Omits extra when it is empty; appends "IS NULL" only when no callback was set, directly
        // after the preceding text.
        return new StringBuilder()
                .append("[type:").append(type)
                .append(TextUtils.isEmpty(extra) ? "" : " ,extra:" + extra)
                .append(callback == null ? "IS NULL" : "")
                .append("]")
                .toString();
    }
}
