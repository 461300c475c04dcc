/*
 * Builds wakeup engine adapters from a resource name and wraps one DNN wakeup engine behind the
 * adapter's start, stop, release and listener calls. creator maps only the DNN resource name to an
 * adapter. The adapter configures and initializes its engine inside its constructor. start then
 * applies per-session words and thresholds taken from a Bundle, and release destroys the engine
 * and drops it, so later calls on the adapter do nothing.
 */
package com.quavador.aiserver.wakeup;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.quavador.aiserver.wakeup.client.WakeupClient;
import com.quavador.common.Util;
import com.quavador.common.util.AILog;
import com.quavador.common.util.Constant;
import com.quavador.export.engines.AILocalWakeupDnnEngine;

public class WakeupEngineFactory {
    public static final String TAG = "WakeupEngineFactory";
    private static final String QUAVADOR_APP_KEY = "YOUR_APP_KEY";
    private static final String QUAVADOR_APP_SECRET = "YOUR_APP_SECRET";

    /**
     * Returns null after a warning for any res other than WakeupClient.WAKEUP_RES_DNN, null
     * included; WakeupEnginePool turns that null into its own null result.
     */
    public static WakeupEngineAdapter creator(Context context, AIWakeupService.ClientListener listener, String res) {
        WakeupEngineAdapter engine = null;
        if (TextUtils.equals(res, WakeupClient.WAKEUP_RES_DNN)) {
            engine = new DnnEngineAdapter(context, listener, "car_dnn_wakeup.bin");
        } else {
            AILog.w(TAG, "Not support res: " + res);
        }

        return engine;
    }

    private static class DnnEngineAdapter extends WakeupEngineAdapter {
        private AILocalWakeupDnnEngine engine = null;
        private Context context;
        private AIWakeupService.ClientListener listener;
        private String resBin;

        public DnnEngineAdapter(Context context, AIWakeupService.ClientListener listener, String res) {
            this.context = context;
            this.listener = listener;
            this.resBin = res;

            initEngine();

        }

        /**
         * Every setter runs before init, which receives the context, the listener and the app key
         * and secret. Uploading and its temporary directory are set only when an external cache
         * directory named uploadCache can be obtained; otherwise the upload settings are never
         * touched.
         */
        private void initEngine() {
            engine = AILocalWakeupDnnEngine.createInstance();
            engine.setResBin(resBin);
            engine.setStopOnWakeupSuccess(true);
            engine.setUserId(Build.SERIAL);
            engine.setMaxSpeechTimeS(0);

            if (Util.getExternalCacheDir(context, "uploadCache") != null) {
                engine.setUploadEnable(true);
                engine.setTmpDir(Util.getExternalCacheDir(context, "uploadCache").getAbsolutePath());
                engine.setUploadInterval(1000);
            }

            if (Constant.DEBUG_ENABLE) {
                engine.setDBable("i am a partner of quavador");
            }
            engine.init(context, listener, QUAVADOR_APP_KEY, QUAVADOR_APP_SECRET);
        }

        @Override
        public void start(Bundle bundle) {
            if (engine != null) {
                String[] words = bundle.getStringArray(WakeupClient.KEY_WAKEUP_WORDS);
                float[] threshold = bundle.getFloatArray(WakeupClient.KEY_THRESHOLD);

                engine.setWords(words);
                engine.setThreshold(threshold);
                if (Constant.WAKEUP_CACHE_ENABLE) {
                    engine.setEchoWavePath("/sdcard/wakeup-echo/");
                }
                engine.start();
            }
        }

        @Override
        public void stop() {
            if (engine != null) engine.stop();
        }

        @Override
        public void release() {
            // Nulling engine after destroy turns start, stop and setListener into no-ops and keeps
            // a second release from destroying the engine twice.
            if (engine != null) {
                engine.destroy();
                engine = null;
            }
        }

        @Override
        public void setListener(AIWakeupService.ClientListener listener) {
            if (engine != null) {
                engine.setListener(listener);
            }
        }

    }
}
