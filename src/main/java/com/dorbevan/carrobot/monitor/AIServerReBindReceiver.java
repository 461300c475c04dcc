/*
 * Reacts to a server rebind broadcast by logging the named service and showing a toast. Then, only
 * when the rebound service is the wakeup service, it passes an error to the SdsBrain singleton.
 * Any other action gets only the first log line.
 */
package com.dorbevan.carrobot.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quavador.AIError;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.aibase.view.ToastUtils;
import com.dorbevan.carrobot.sds.SdsBrain;

public class AIServerReBindReceiver extends BroadcastReceiver {

    private final String ttsService = "AItsService";
    private final String asrService = "AIAsrService";
    private final String wakeupService = "AIWakeupService";

    @Override
    public void onReceive(Context context, Intent intent) {
        AILog.e("AIServerReBindReceiver", "onReceive " + intent);
        // The intent is logged before this check, so a null intent still writes one log line
        // before being dropped.
        if (null == intent) {
            return;
        }

        if ("com.quavador.aiserver.server_rebind".equals(intent.getAction())) {
            // The name comes from the "service" string extra. A missing extra gives null, which
            // TextUtils.equals matches against none of the three names below.
            String service = intent.getStringExtra("service");
            AILog.e("AIServerReBindReceiver", "rebind service " + service, LogLevel.RELEASE);
            ToastUtils.showToast(context, "rebind service " + service);

            if (TextUtils.equals(asrService, service)) {

            } else if (TextUtils.equals(wakeupService, service)) {
                // Only this branch acts. It hands SdsBrain's handleError a fixed error code and
                // message.
                SdsBrain.getInstance().handleError(new AIError(90000, "重启语音服务"));
            } else if (TextUtils.equals(ttsService, service)) {

            }
        }
    }
}
