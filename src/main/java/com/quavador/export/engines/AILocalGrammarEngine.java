/*
 * Compiles a grammar text into a binary network file through a SpeechEngine, then reports the
 * resulting file path to an AILocalGrammarListener. Callers set the grammar resource name and the
 * debug value, and optionally the output path, before calling init. init fills the shared
 * AIEngineConfig and creates the engine with a GrammarListenerAdapter. update then starts the
 * compile with the params gathered by the setters. Results come back through the adapter, which
 * takes recordId and outputPath from the JSON result and forwards them as onUpdateCompleted;
 * errors and init status pass straight through.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.common.AIConstant;
import com.quavador.common.Log;
import com.quavador.common.Util;
import com.quavador.export.listeners.AILocalGrammarListener;
import com.quavador.localservice.LocalGrammarConfig;
import com.quavador.param.LocalGrammarParams;
import com.quavador.speech.SpeechEngine;
import com.quavador.speech.SpeechListener;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AILocalGrammarEngine {
    public static final String TAG = AILocalGrammarEngine.class.getName();
    /**
     * Default file name under the resource directory, used by init only when no output path was
     * set beforehand.
     */
    public static final String OUTPUT_NAME = "local.net.bin";

    String mOutputPath;
    LocalGrammarParams mParams;
    LocalGrammarConfig mLocalConfig;
    SpeechEngine mEngine;
    AIEngineConfig mConfig;
    /**
     * Grammar resource name; setResFileName must set it before init, which reads it for both the
     * asset list and the resource binary path.
     */
    String mEbnfcName;
    /**
     * Copied into mConfig only inside init, so setDBable has effect only when called earlier.
     */
    String debugSecret;

    private AILocalGrammarEngine() {
        mConfig = new AIEngineConfig(null, false);
        mConfig.setTag("localgram");
        mLocalConfig = new LocalGrammarConfig();
        mParams = new LocalGrammarParams();
        mEngine = new SpeechEngine();
    }

    @Deprecated
    public static AILocalGrammarEngine getInstance() {
        return new AILocalGrammarEngine();
    }

    public static AILocalGrammarEngine createInstance() {
        return new AILocalGrammarEngine();
    }

    /**
     * 初始化
     *
     * @param context
     * @param engineListener
     * @param appKey
     * @param secretKey
     */
    public void init(Context context, AILocalGrammarListener engineListener, String appKey, String secretKey) {

        mConfig.setContext(context);
        mConfig.setAppKey(appKey);
        mConfig.setSecretKey(secretKey);
        mConfig.setDBable(debugSecret);
        mConfig.setAssetsResNames(getAssetsResNames());
        // The binary path is the resource directory plus the grammar resource name, the same name
        // registered as an asset on the line above.
        mLocalConfig.setResBinPath(Util.getResourceDir(context) + File.separator + mEbnfcName);
        mConfig.setLocalConfig(mLocalConfig);
        mEngine.createEngine(new GrammarListenerAdapter(engineListener), mConfig);
        // A path set earlier through setOutputPath wins; only an empty or unset path is replaced
        // with the default under the resource directory.
        if (TextUtils.isEmpty(mParams.getOutputPath())) {
            mParams.setOutputPath(Util.getResourceDir(context) + File.separator + OUTPUT_NAME);
        }

    }

    /**
     * Starts compiling the grammar given to setEbnf; the result arrives later through onResults,
     * not as a return value, and nothing happens before init has created the engine state.
     */
    public void update() {

        if (mEngine != null) {
            mEngine.start(mParams);
        }

    }

    public void cancel() {
        if (mEngine != null) {
            mEngine.cancel();
        }
    }

    public void destroy() {
        if (mEngine != null) {
            mEngine.release();
        }

    }


    public void setLuaResName(String name) {
        mConfig.setLuaResName(name);
    }


    /**
     * Returns a one-element array holding the grammar name, or null after logging an error when no
     * name is set; init hands the value to mConfig either way.
     */
    private String[] getAssetsResNames() {
        String[] assetsRes = null;
        if (!TextUtils.isEmpty(mEbnfcName)) {
            assetsRes = new String[]{mEbnfcName};
        }else {
            Log.e("QuavaDor Error","ebnfc file name not set!");
        }
        return assetsRes;

    }




    /**
     * 设置语法资源文件名
     *
     * @param name
     */

    public void setResFileName(String name) {
        mEbnfcName = name;
    }

    public void setOutputPath(String path) {
        mParams.setOutputPath(path);
    }

    public void setDBable(String dbable) {
        this.debugSecret = dbable;
    }

    /**
     * 设置用户id
     *
     * @param uId
     */
    public void setUserId(String uId) {
        mParams.setUserId(uId);
    }

    /**
     * 设置设备唯一标识符
     *
     * @param dId
     */
    public void setDeviceId(String dId) {
        mParams.setDeviceId(dId);
    }

    /**
     * 设置编译的语法
     *
     * @param grammar
     */
    public void setEbnf(String grammar) {
        mParams.setEbnf(grammar);
    }

    /**
     * The default is only filled in by init, so before init this returns only what setOutputPath
     * stored.
     */
    public String getOutPutFilePath() {
        return mParams.getOutputPath();
    }

    public void setUseIndividualThread(boolean isOpen){
        mConfig.setUseIndividualThread(isOpen);
    }

    /**
     * Bridges SpeechListener callbacks to the grammar listener; only error, results and init are
     * forwarded, and the audio and speech-lifecycle callbacks are left empty.
     */
    private class GrammarListenerAdapter implements SpeechListener {
        AILocalGrammarListener listener;

        public GrammarListenerAdapter(AILocalGrammarListener listener) {
            this.listener = listener;
        }

        @Override
        public void onBeginningOfSpeech() {

        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public void onError(AIError error) {
            if (listener != null) {
                listener.onError(error);
            }

        }

        @Override
        public void onResults(AIResult results) {

            // Only JSON results are parsed; other result types, or a null result, are dropped
            // without notifying the listener.
            if (results != null && results.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                try {
                    JSONObject result = new JSONObject(results.getResultObject().toString());
                    String recordId = result.optString("recordId");
                    // getJSONObject throws when the result key is absent or is not an object,
                    // which lands in the catch so the listener hears nothing; optString instead
                    // yields an empty string for a missing recordId or outputPath.
                    JSONObject finalJson = result.getJSONObject("result");
                    if (finalJson != null) {
                        String filePath = finalJson.optString("outputPath");
                        if (listener != null) {
                            listener.onUpdateCompleted(recordId, filePath);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onInit(int status) {
            if (listener != null) {
                listener.onInit(status);
            }
        }

        @Override
        public void onBufferReceived(byte[] buffer) {

        }

        @Override
        public void onRmsChanged(float rmsdB) {

        }

        @Override
        public void onReadyForSpeech() {

        }

        @Override
        public void onEvent(int type, Map params) {

        }

        @Override
        public void onRecorderReleased() {

        }

        @Override
        public void onRecorderStopped() {

        }
    }

}
