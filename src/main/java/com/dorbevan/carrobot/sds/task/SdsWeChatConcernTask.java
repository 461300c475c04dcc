/*
 * Posts MessageEvent(true, wx_id) when the data's "concerned" flag is 1, and completes either way.
 */
package com.dorbevan.carrobot.sds.task;

import com.dorbevan.carrobot.event.MessageEvent;

import org.json.JSONObject;

public class SdsWeChatConcernTask extends SdsTask {
    public SdsWeChatConcernTask(String name, String state, JSONObject data) {
        super(name, state, data);
        setType(10);
    }

    @Override
    public void execute() {
        JSONObject data = getData();
        // An absent or non-numeric "concerned" counts as 0, so only the exact value 1 posts an
        // event.
        int isConcerned = data.optInt("concerned", 0);
        String wxId = data.optString("wx_id");
        if (isConcerned == 1) {
            de.greenrobot.event.EventBus.getDefault().post(new MessageEvent(true, wxId));
        }
        super.notifyComplete();
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onEvent(Object e) {

    }
}
