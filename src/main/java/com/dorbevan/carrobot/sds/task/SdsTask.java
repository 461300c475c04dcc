/*
 * Base type for every task in an sds task table, plus the factory that builds the right subclass
 * from a task's JSON. fromJson picks the class by the task name and, for ASR, TTS and wakeup
 * tasks, by the res field inside data; each subclass constructor shown here then records its type
 * through setType. Once built, a task gets its listener through setListener, is started with
 * execute, receives engine events through onEvent and may be stopped with cancel. Progress goes
 * back to the listener through notifyComplete, notifyError and notifyFeedback, which only log when
 * no listener is set.
 */
package com.dorbevan.carrobot.sds.task;

import android.text.TextUtils;
import android.util.AndroidRuntimeException;

import com.quavador.AIError;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.sds.SdsMessage;
import com.dorbevan.carrobot.tts.bean.TTSInfo;
import com.dorbevan.jetcast.CastManager;

import org.json.JSONObject;

/**
 * The base sds task
 *
 **/
public abstract class SdsTask {

    /**
     * These type codes are not contiguous, so compare against the constants rather than ranges.
     */
    public static final int TASK_TTS = 0;

    public static final int TASK_ASR = 1;
	
	public static final int TASK_WX_ASR = 2;
	
	public static final int TASK_FM_ASR = 3;

    public static final int TASK_VIEW = 4;

    public static final int TASK_SMS_SEND = 5;

    public static final int TASK_WAKEUP = 6;

    public static final int TASK_AUDIO = 7;

    public static final int TASK_GESTURE = 8;

    public static final int TASK_NAVI = 9;

    public static final int TASK_POI_QUERY = 10;

    public static final int TASK_WX_TTS = 11;

    public static final int TASK_TIP_TTS = 15;


    public static final int TASK_VOLUME = 16;

    public static final int TASK_RESUME_POI = 17;

    public static final int TASK_WX_RESPEAK = 19;


    public static final int TASK_UPGRADE = 23;

    public static final int TASK_VOLUME_CHANGE = 21;

    public static final int TASK_CHAT= 24;
    
    public static final int TASK_MSG_JUMP_SETTING= 26;

    /**
     * The type of task.
     */
    private int type;

    /**
     * The name of task.
     */
    private String name;

    /**
     * The state of task.
     */
    private String state;

    /**
     * The data of task.
     */
    private JSONObject data;

    /**
     * The listener of task.
     */
    private TaskListener listener;

    /**
     * Stores the arguments as given. data may be null when the task JSON had no data object, and
     * the type stays 0 until a subclass calls setType.
     */
    public SdsTask(String name, String state, JSONObject data) {
        this.name = name;
        this.state = state;
        this.data = data;
    }
    public String getName() {
        return this.name;
    }
    public String getState() {
        return this.state;
    }
    public JSONObject getData() {
        return this.data;
    }

    /**
     * Get task type.
     */
    public int getType() { return this.type; }

    /**
     * Set task type
     */
    void setType(int type) {
        // Package-private, so only classes in this package can set the type; the subclasses here
        // call it from their constructors.
        this.type = type;
    }

    /**
     * A null listener is accepted and replaces any earlier one; later notifications are then only
     * logged.
     */
    public void setListener(TaskListener listener) {
        if (listener != null) {
            AILog.w("SdsTask", "set task listener " + this.getName());
        } else {
            AILog.w("SdsTask", "set task listener is NULL!" + this.getName());
        }
        this.listener = listener;
    }

    /**
     * Cancel the task.
     */
    public abstract void cancel();

    public abstract void execute();

    /**
     * Several tasks here call this at the end of execute, so completion means the action was
     * issued, not that its result has arrived.
     */
    public void notifyComplete() {
        if (this.listener != null) {
            listener.onTaskExecuteComplete(this);
        } else {
            AILog.w("SdsTask", "task listener Is NULL .onTaskComplete " + this.getName());
        }
    }

    /**
     * Passes the error to the listener; unlike notifyComplete, the log for a missing listener
     * omits the task name.
     */
    public void notifyError(AIError aiError) {
        if (this.listener != null) {
            listener.onTaskExecuteError(this, aiError);
        } else {
            AILog.w("SdsTask", "task listener Is NULL . onTaskError");
        }
    }

    /**
     * Protected, so only subclasses send feedback, such as the parsed ASR result in
     * BaseSdsAsrTask.
     */
    protected void notifyFeedback(SdsMessage msg) {
        if (this.listener != null) {
            listener.onTaskFeedback(this, msg);
        } else {
            AILog.w("SdsTask", "task listener Is NULL .onTaskFeedBack");
        }
    }

    /**
     * Counts TASK_WX_TTS and TASK_VOLUME as ASR types along with the three ASR codes. A task whose
     * type was never set keeps 0, which is TASK_TTS, so it is not counted.
     */
    public static boolean isAsrType(SdsTask task) {
        int type = task.getType();
        if (type == TASK_ASR || type == TASK_WX_ASR || type == TASK_FM_ASR || type == TASK_WX_TTS || type == TASK_VOLUME) {
            return true;
        }
        return false;
    }

    /**
     * Receives engine events for a running task; the ASR base casts the argument to its AsrEvent,
     * and most other tasks here ignore it.
     */
    public abstract void onEvent(Object data);

    /**
     * Returns null when res matches no class for task_asr, task_tts or task_wakeup, or when a
     * wakeup arrives while paused. Throws AndroidRuntimeException for an unknown name.
     */
    public static SdsTask fromJson(JSONObject taskObject) {
        SdsTask sdsTask = null;
        String name = taskObject.optString("name");
        String state = taskObject.optString("state");
        // TaskTable adds inputType to each task JSON; only task_view passes it on.
        String inputType = taskObject.optString("inputType");
        JSONObject data = taskObject.optJSONObject("data");
        // optString gives an empty string for a missing key, and a missing data object leaves res
        // empty. In that case the branches that depend on res fall to their error log and yield
        // null.
        String res = "";
        if (data != null) {
            res = data.optString("res");
        }
        // For example, name task_asr with res ASR_LOCAL_PHONE builds a PhoneAsrTask, and res
        // ASR_CLOUD_CAR builds a NaviAsrTask.
        if(TextUtils.equals(name, "task_asr")) {
            if (TextUtils.equals(res, "ASR_MIX")) { // mix asr.
                sdsTask = new MixAsrTask(name,state,data);
            }  else if (TextUtils.equals(res, "ASR_LOCAL_PHONE")) { // phone asr.
                sdsTask = new PhoneAsrTask(name, state, data);
            }  else if (TextUtils.equals(res, "ASR_ClOUD_COMMON")) { // cloud asr
                sdsTask = new CommAsrTask(name,state,data);
            }  else if (TextUtils.equals(res, "ASR_CLOUD_CAR")) { // cloud car asr
                sdsTask = new NaviAsrTask(name,state,data);
            }   else if(TextUtils.equals(res,"ASR_LOCAL_MUSIC")) { // Local music asr
                sdsTask = new LocalMixAsrTask(name, state, data);
            } else if(TextUtils.equals(res, "ASR_LOCAL_MSG")) { // Local msg asr
                sdsTask = new LocalAsrTask(name, state, data);
            } else if(TextUtils.equals(res, "ASR_RES_ALL")) { // all resources asr
                sdsTask = new SdsAllAsrTask(name, state, data);
            } else if(TextUtils.equals(res, "ASR_LOCAL_WEIXIN")){
                sdsTask = new WeChatAsrTask(name, state, data);
            } else {
                AILog.e("SdsTask", "Not specified res when task_asr");
            }
        } else if(TextUtils.equals(name, "task_tts")) {
            if (TextUtils.equals(res, "TTS_COMMON")) {
                sdsTask = new BaseSdsTtsTask(name, state, data, TTSInfo.TTSType.CommType);
            } else if (TextUtils.equals(res, "TTS_WEIXIN")) {
                sdsTask = new SdsWeChatTtsTask(name, state, data);
            } else if(TextUtils.equals(res, "TTS_TIPS_TYPE")) {
                sdsTask = new BaseSdsTtsTask(name, state, data, TTSInfo.TTSType.TipType);
            } else {
                AILog.e("SdsTask", "Not specified res when task_tts");
            }
        } else if (TextUtils.equals(name, "task_audio")) {
            sdsTask = new SdsTipTask(name, state, data);
        } else if (TextUtils.equals(name, "task_gesture")) {
            sdsTask = new GestureTask(name, state, data);
        } else if (TextUtils.equals(name, "task_wakeup")) {
            // While CastManager reports paused, no wakeup task is built, so task_wakeup yields
            // null whatever res holds.
            if (!CastManager.getInstance(null).isPaused()) {
                if (TextUtils.equals(res, "ASR_WAKEUP_COMMON")) {
                    sdsTask = new WakeupTask(name, state, data);
                } else if (TextUtils.equals(res, "ASR_WAKEUP_SELECT")) {
                    sdsTask = new WakeupTask2(name, state, data);
                } else {
                    AILog.e("SdsTask", "Not specified res when task_wakeup");
                }
            }

        } else if (TextUtils.equals(name, "task_view")) {
            sdsTask = new DomainViewTask(name, state, data,inputType);
        } else if (TextUtils.equals(name, "task_smsend")) {
            sdsTask = new SmsSendTask(name, state, data);
        } else if (TextUtils.equals(name, "task_volume")) {
            sdsTask = new VolumeTask(name, state, data);
        } else if(TextUtils.equals(name, "task_poiquery")) {
            sdsTask= new PoiQueryTask(name, state, data);
        } else if(TextUtils.equals(name, "task_log")) {
            sdsTask= new NoopTask(name, state, data);
        } else if("task_audio".equals(name)) {
            sdsTask = null;
        } else if(TextUtils.equals("task_wx_query", name)) {
            sdsTask = new SdsWeChatConcernTask(name, state, data);
        } else if(TextUtils.equals("task_wx_msg", name)) {
            sdsTask = new SdsWeChatMsgTask(name, state, data);
        } else if(TextUtils.equals("task_wx_login_check", name)) {
            sdsTask = new SdsCandidateTask(name, state, data);
        } else if(TextUtils.equals("task_delay", name)) {
            sdsTask = new DelayTask(name, state, data);
        } else if(TextUtils.equals("task_resume_poiquery", name)) {
            sdsTask = new ResumePoiQueryTask(name, state, data);
        } else if(TextUtils.equals("task_wx_recent_contact", name)) {
            sdsTask = new WxRecentContactTask(name, state, data);
        } else if(TextUtils.equals("task_wx_respeak", name)) {
            sdsTask = new SdsWeChatRespeakTask(name, state, data);
        } else if(TextUtils.equals("task_wx_clear_msg", name)) {
            sdsTask = new WxClearMsgTask(name, state, data);
        } else if(TextUtils.equals("task_chat_index", name)) {
        	sdsTask = new SdsIndexTask(name, state, data);
        } else if(TextUtils.equals("task_wx_not_disturb", name)) {
        	sdsTask = new WxNotDisturbTask(name, state, data);
        }else if(TextUtils.equals("task_setting_msg", name)) {
        	sdsTask = new SettingMsgTask(name, state, data);
        }else if(TextUtils.equals("task_volumechange", name)) {
        	sdsTask = new VolumeChangeTask(name, state, data);
        }else if(TextUtils.equals("task_push_process", name)) {
            sdsTask = new PushConfirmTask(name, state, data);
        }else if(TextUtils.equals("task_upgrade_download", name)) {
            sdsTask = new UpgradeDownloadTask(name, state, data);
        }else if(TextUtils.equals("task_wx_read", name)) {
            sdsTask = new SdsNoArgEventTask(name, state, data);
        }else if(TextUtils.equals("task_chat", name)) {
            sdsTask = new ChatTask(name, state, data);
        } else if(TextUtils.equals("task_setting", name))  {
            sdsTask = new SettingTask(name, state, data);
        } else {
            // An unknown name throws instead of returning null, so one unknown task aborts
            // building the whole table.
            throw new AndroidRuntimeException("Unsupport sds task:" + name);
        }

        return sdsTask;
    }
}
