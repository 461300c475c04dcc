package com.dorbevan.carrobot.sds;

import com.dorbevan.carrobot.sds.task.SdsMsgId;

import org.json.JSONObject;

/**
 * Description: sds input
 */

public class SdsMessage {
    /**
     * Plain holder passed from callers to the handler thread. No field is validated here.
     */
    private SdsMsgId msgId;
    private JSONObject data;
    /**
     * Optional. Only a non-empty value is later attached to the matching output as "inputType";
     * an empty one keeps its place in the queue.
     */
    private String inputType;

    public String getInputType() {
        return inputType;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public SdsMsgId getMsgId() {
        return msgId;
    }

    public void setMsgId(SdsMsgId msgId) {
        this.msgId = msgId;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "[msgId:" + msgId + ",data:" + data + ",inputType:" + inputType + "]";
    }
}
