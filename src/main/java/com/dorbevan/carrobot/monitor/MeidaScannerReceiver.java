/*
 * Debounces media-scanner-finished broadcasts. Each one cancels any pending update message and
 * posts a new one 1.5 seconds later, so a burst of scans starts UpdateResourceService with the
 * music-update action only once. The context saved from the latest broadcast is the one used to
 * start the service.
 */
package com.dorbevan.carrobot.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.service.UpdateResourceService;

public class MeidaScannerReceiver extends BroadcastReceiver {
    private Context context;

    private final int updateMessage = 0;
    private final int delayMillis = 1500;
    /**
     * Built without a Looper, the handler binds to the looper of the thread that constructs the
     * receiver, and handleMessage runs on that thread.
     */
    private Handler handler = new Handler(new Handler
            .Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case updateMessage:
                    AILog.i("MeidaScannerReceiver", "start ACTION_RES_MUSIC_UPDATE");
                    Intent intent = new Intent(context, UpdateResourceService.class);
                    intent.setAction("com.quavador.action_res_music_update");
                    context.startService(intent);
                    break;
            }
            // Returning false lets Handler's own handleMessage run after this callback.
            return false;
        }
    });

    @Override
    public void onReceive(Context context, Intent intent) {
        AILog.i("MeidaScannerReceiver", "receive media scanner finished broadcast");
        // Saved on every broadcast, whatever its action, so the delayed message uses the latest
        // context.
        this.context = context;
        if ("android.intent.action.MEDIA_SCANNER_FINISHED".equals(intent.getAction())) {
            handler.removeMessages(updateMessage);
            handler.sendEmptyMessageDelayed(updateMessage, delayMillis);
        }
    }
}
