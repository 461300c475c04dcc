/*
 * Maps the data's "res" string to a tip id, asks TipsManager to show that tip, and then completes.
 */
package com.dorbevan.carrobot.sds.task;

import android.text.TextUtils;

import com.dorbevan.util.TipsManager;

import org.json.JSONObject;

public class SdsTipTask extends SdsTask {
    public SdsTipTask(String name, String state, JSONObject data) {
        super(name, state, data);
        setType(9);
    }

    @Override
    public void execute() {
        JSONObject jsonObject = getData();
        // An absent key gives an empty string, which matches no case, so no tip is shown but the
        // task still completes.
        String res = jsonObject.optString("res");
        // 幻灯片
        if (TextUtils.equals(res, "TIPS")) {
            TipsManager.getInstance().showTips(1);
        } else if (TextUtils.equals(res, "TIP_START")) {  // 启动
            TipsManager.getInstance().showTips(1004);
        } else if (TextUtils.equals(res, "TIP_STOP")) {  // 退出
            TipsManager.getInstance().showTips(1005);
        } else if (TextUtils.equals(res, "TIP_CMD")) { // 全局命令
            TipsManager.getInstance().showTips(1007);
        } else if (TextUtils.equals(res, "TIP_CALL")) { // 通话
            TipsManager.getInstance().showTips(1009);
        } else if (TextUtils.equals(res, "TIP_WX")) { // 微信
            // The three WeChat res values all show the same tip id.
            TipsManager.getInstance().showTips(1003);
        } else if (TextUtils.equals(res, "TIP_WX_SEND")) { // 微信
            TipsManager.getInstance().showTips(1003);
        } else if (TextUtils.equals(res, "TIP_WX_QR")) { // 微信
            TipsManager.getInstance().showTips(1003);
        }
        // Completion is reported whether or not any res value matched.
        notifyComplete();
    }

    @Override
    public void cancel() {

    }

    @Override
    public void onEvent(Object event) {

    }
}
