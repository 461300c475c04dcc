/*
 * Turns the data's "index" into a CodeEvent on the default EventBus. "next" and "preview" post a
 * relative step of +1 or -1, and any other value is parsed as an absolute number.
 */
package com.dorbevan.carrobot.sds.task;

import android.text.TextUtils;

import com.dorbevan.carrobot.event.CodeEvent;

import org.json.JSONObject;

/**
 * 根据"index"切换条目: "next"为下一个, "preview"为上一个, 其他按数字序号处理
 */

public class SdsIndexTask extends SdsTask {
    public SdsIndexTask(String name, String state, JSONObject data) {
        super(name, state, data);
        setType(18);
    }

    @Override
    public void execute() {
        JSONObject jsonObject = getData();
        String index = jsonObject.optString("index");
        if (!TextUtils.isEmpty(index)) {
            boolean next = false;
            // Integer.MAX_VALUE marks that no usable value was found. For example, "3" posts
            // CodeEvent(false, 3), while "abc" fails to parse, keeps this marker and posts
            // nothing.
            int value = Integer.MAX_VALUE;
            if (index.equals("next")) {
                next = true;
                value = 1;
            } else if (index.equals("preview")) {
                next = true;
                value = -1;
            } else {
                try {
                    next = false;
                    value = Integer.valueOf(index);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (value != Integer.MAX_VALUE) {
                de.greenrobot.event.EventBus.getDefault().post(new CodeEvent(next, value));
            }
        }
        // Completes whether or not an event was posted, including for an empty or absent index.
        super.notifyComplete();
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onEvent(Object event) {

    }
}
