/*
 * Clears the respeak messages held by the WxIncomingMsgQueue singleton, then completes at once.
 */
package com.dorbevan.carrobot.sds.task;

import com.dorbevan.carrobot.wechat.utils.WxIncomingMsgQueue;

import org.json.JSONObject;

public class WxClearMsgTask extends SdsTask {
    public WxClearMsgTask(String name, String state, JSONObject data) {
        super(name, state, data);
        // Sets the raw value 17 rather than a named constant; isAsrType does not include it.
        setType(17);
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onEvent(Object data) {

    }

    @Override
    public void execute() {
        WxIncomingMsgQueue.getInstance().clearRespeakMsg();

        super.notifyComplete();
    }
}
