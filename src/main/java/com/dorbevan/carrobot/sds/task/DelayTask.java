/*
 * Pauses the task flow by the amount the data's "type" names: WX_TTS_DELAY sleeps 800 ms and
 * ERR_PAGE_DELAY 4000 ms on the calling thread. MUSIC_TTS_DELAY and any other type complete at
 * once.
 */
package com.dorbevan.carrobot.sds.task;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 延时任务
 */
public class DelayTask extends SdsTask {

    public DelayTask(String name, String state, JSONObject data) {
        super(name, state, data);
        super.setType(13);
    }

    @Override
    public void execute() {
        JSONObject data = getData();
        String type = data.optString("type");
        if (TextUtils.equals("WX_TTS_DELAY", type)) {
            try {
                Thread.sleep(800);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else if (TextUtils.equals("ERR_PAGE_DELAY", type)) {
            try {
                Thread.sleep(4000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else if (TextUtils.equals("MUSIC_TTS_DELAY", type)) {

        }
        // Reached after every branch, including a sleep that was interrupted and only logged.
        super.notifyComplete();

    }

    @Override
    public void cancel() {
    }

    @Override
    public void onEvent(Object event) {
    }
}
