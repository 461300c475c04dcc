/*
 * Runs cloud speech recognition whose text becomes a WeChat message body. With state "on", execute
 * restarts listening through AIServerConnector and starts the timeout timer; it also records to an
 * mp3 file when the task data has send_audio 1. With "off" it cancels listening and the timer.
 * parseResult appends partial results to recBuffer, streams progress to the UI as event type 8,
 * and builds the final MSG_WX_CONTENT message only once eof is 1. In send-audio mode, errors and
 * timeouts still end with an audio-marked result instead of an error, and audio progress updates
 * are throttled to one per second unless the update is final.
 */
package com.dorbevan.carrobot.sds.task;

import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.common.JSONResultParser;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.carrobot.AppPaths;
import com.dorbevan.carrobot.asr.AIServerConnector;
import com.dorbevan.carrobot.bean.WeChatAsrRealBackInfo;
import com.dorbevan.carrobot.sds.SdsMessage;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.wechat.utils.DirUtils;

import java.io.File;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通用识别任务, 识别结果作为微信消息内容
 */
public class CommAsrTask extends BaseCloudAsrTask {

    /**
     * Collects partial rec text across results until eof is 1; cleared on each execute.
     */
    private StringBuilder recBuffer = null;
    /**
     * Stays null unless send_audio is set, so startCommListening receives null in text-only mode.
     */
    private String audioPath = null;
    private boolean sendAudio = false;
    private long startTime = 0L;
    /**
     * Last eof flag from the parser, or 1 after finishAudio; it is sent along with each UI update.
     */
    private int eof = 0;

    // 音频消息标志
    private final String audioMarker = "__音频消息__";
    // 语音返回词
    private final String backWord = "返回";
    // 语音发送词
    private final String sendWord = "发送";
    // 最后发送时间,防止频繁发送
    private long lastSendTime = 0l;

    public CommAsrTask(String name, String state, JSONObject data) {
        super(name, state, data);
        recBuffer = new StringBuilder();
        sendAudio = data != null && data.optInt("send_audio") == 1;
    }

    @Override
    public void execute() {
        recBuffer.delete(0, recBuffer.length());
        AILog.d("SdsCommAsrTask", "execute(), state:" + getState());
        AIServerConnector voiceMgr = AIServerConnector.getInstance();
        if (TextUtils.equals("on", getState())) {
            // Any earlier listening session is cancelled before this task registers and starts a
            // new one.
            voiceMgr.cancelCommListening();
            voiceMgr.addTask(this);
            if (sendAudio) {
                DirUtils.createDirectory(AppPaths.audioDir);
                audioPath = AppPaths.audioDir + File.separator + System.currentTimeMillis() + ".mp3";
                startTime = System.currentTimeMillis();
            }
            AILog.d("SdsCommAsrTask", "audioPath: " + audioPath);
            voiceMgr.startCommListening(audioPath);
            super.startTimer();
        } else if (TextUtils.equals("off", getState())) {
            voiceMgr.cancelCommListening();
            super.cancelTimer();
        }
        super.notifyComplete();
    }

    @Override
    public void cancel() {
        super.cancel();
        AILog.d("SdsCommAsrTask", "interrupt()");
        AIServerConnector.getInstance().cancelCommListening();
        super.cancelTimer();
    }

    @Override
    public void notifyError(AIError error) {
        // Instead of passing the error on, send-audio mode ends with a final audio update and a
        // marker-only result.
        if (sendAudio) {
            finishAudio();
            AILog.d("SdsCommAsrTask", "onTaskError(), error:" + error + ", but enable send voice", LogLevel.RELEASE);
        } else {
            super.notifyError(error);
            AILog.d("SdsCommAsrTask", "onTaskError(), error:" + error);
        }
        super.cancelTimer();
    }

    @Override
    public void onEvent(Object event) {
        super.onEvent(event);
        BaseSdsAsrTask.AsrEvent asrEvent = (BaseSdsAsrTask.AsrEvent) event;
        switch (asrEvent.getType()) {
            case 1:
                super.cancelTimer();
                break;
            case 2:
                // Type 2 restarts the timeout timer unless the task was already interrupted; type
                // 1 stops the timer, and type 3 pushes an audio progress update.
                if (interrupted) {
                    AILog.w("SdsCommAsrTask", "interrupted, received end of speech action. ignore", LogLevel.RELEASE);
                    return;
                }
                super.startTimer();
                break;
            case 3:
                if (sendAudio) {
                    sendAudioInfo(false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onTimeout() {
        AILog.e("SdsCommAsrTask", "ERROR: TIMEOUT COMMASR=========================" + getData() + " ,isWeChatSendAudioOpen:" + sendAudio, LogLevel.RELEASE);
        if (sendAudio) {
            finishAudio();
            AILog.d("SdsCommAsrTask", "timeout, enable send voice", LogLevel.RELEASE);
        } else {
            // Without audio, a timeout is answered as if the user had said the back word.
            notifyFeedback(buildResult(backWord));
        }
        AIServerConnector.getInstance().cancelCommListening();
    }

    @Override
    public SdsMessage parseResult(AIResult aiResult) {
        JSONResultParser resultParser = new JSONResultParser(aiResult.getResultObject().toString());
        super.cancelTimer();
        AILog.d("SdsCommAsrTask", "ASR result: " + resultParser.toString());

        String rec = resultParser.getRec();
        String var = resultParser.getVar();
        eof = resultParser.getEof();
        if (!TextUtils.isEmpty(rec)) {
            recBuffer.append(rec);
        }
        SdsMessage msg = null;
        String result = recBuffer.toString();
        // Only the final result produces a message; earlier partial results return null after
        // updating the UI.
        if (eof == 1) {

            // Trailing characters outside letters, digits and CJK ideographs are trimmed: "你好。"
            // finds '好' at index 1 and becomes "你好". A one-character result, or one with no such
            // character at all, is left as is.
            if (result.length() > 1 && !String.valueOf(result.charAt(result.length() - 1)).matches("[A-Za-z0-9\u4e00-\u9fa5]")) {
                for (int i = result.length() - 1; i >= 0; i--) {
                    if (String.valueOf(result.charAt(i)).matches("[A-Za-z0-9\u4e00-\u9fa5]")) {
                        result = result.substring(0, i + 1);
                        break;
                    }
                }
            }
            if (sendAudio) {
                // A bare cancel word, with punctuation allowed, discards the recording and sends
                // the text unmarked. Anything else is prefixed with the audio marker, and
                // recBuffer is replaced so later UI updates show the marked text.
                if (result != null && Pattern.matches("^(取消|退出|返回|关闭)[,.?!，。？！]*$", result)) {
                    new File(audioPath).delete();
                } else {
                    result = audioMarker + result;
                    recBuffer = new StringBuilder(result);
                }

            }

            msg = buildResult(result);
        }

        // The send word is cut only from the text shown in the UI, after msg was built: "好的发送" is
        // displayed as "好的" while the message keeps the full text.
        if (result != null && result.endsWith(sendWord)) {
            result = result.substring(0, result.length() - sendWord.length());
        }

        if (sendAudio) {
            sendAudioInfo(eof == 1);
        } else {
            WeChatAsrRealBackInfo wechatBackInfo = new WeChatAsrRealBackInfo(eof, WeChatAsrRealBackInfo.Type.REC, result + (var == null ? "" : var));
            onEvent(new BaseSdsAsrTask.AsrEvent(8, wechatBackInfo, UIAction.InputType.INPUT_VOICE.getName()));
        }
        return msg;
    }

    /**
     * Forces a final state: eof set to 1, an unthrottled audio update, then a result holding only
     * the audio marker sent as feedback.
     */
    private void finishAudio(){
        eof = 1;
        sendAudioInfo(true);
        SdsMessage msg = buildResult(audioMarker);
        notifyFeedback(msg);
    }

    private SdsMessage buildResult(String text) {
        // JSON 结果
        SdsMessage msg = new SdsMessage();
        msg.setMsgId(SdsMsgId.MSG_WX_CONTENT);
        JSONObject data = new JSONObject();
        try {
            data.put("result", text);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            msg.setData(data);
        }
        AILog.d("SdsCommAsrTask", "final ASR result: " + data.toString());
        return msg;
    }


    /**
     * 通知会话界面,更新视图
     */
    private void sendAudioInfo(boolean isFile) {
        long now = System.currentTimeMillis();
        // Throttle example: with the last send at 0 ms, a call at 400 ms is skipped unless isFile,
        // while one at 1200 ms is sent and moves lastSendTime to 1200. A forced send inside the
        // window leaves lastSendTime unchanged.
        boolean canSendAudioInfo = now - lastSendTime >= 1000l;
        if (canSendAudioInfo || isFile) {
            String result = recBuffer == null ? "" : recBuffer.toString();
            WeChatAsrRealBackInfo audioInfo = new WeChatAsrRealBackInfo(eof, WeChatAsrRealBackInfo.Type.AUDIO, result, audioPath, elapsedSeconds());
            onEvent(new BaseSdsAsrTask.AsrEvent(8, audioInfo, UIAction.InputType.INPUT_VOICE.getName()));
            if (canSendAudioInfo) lastSendTime = System.currentTimeMillis();
        }
    }

    private int elapsedSeconds() {
        // The division is integer, so 2999 ms gives 2; startTime is set only in send-audio mode.
        return Math.round((System.currentTimeMillis() - startTime) / 1000L);
    }
}
