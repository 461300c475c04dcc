/*
 * Serializes parameter objects with toString and parses the result as JSON. It then checks the
 * fields the engine reads: type, the VAD flag, the audio and app blocks, and the request's
 * coreType, res and env string.
 */
package com.quavador.param;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.quavador.speech.SpeechParams;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The request JSON as the engine receives it from the parameter classes.
 */
@RunWith(RobolectricTestRunner.class)
public class ParamsJsonTest {

    @Test
    public void cloudAsrRequest() throws Exception {
        CloudASRParams params = new CloudASRParams();
        params.setUserId("u1");
        params.setUseTxtPost(true);
        JSONObject json = new JSONObject(params.toString());

        assertEquals("cloud", json.getString("type"));
        // The cloud request has VAD on (1), while the DNN wakeup request below is native with VAD
        // off (0).
        assertEquals(1, json.getInt("vadEnable"));
        assertEquals(16000, json.getJSONObject("audio").getInt("sampleRate"));
        assertEquals("u1", json.getJSONObject("app").getString("userId"));
        JSONObject request = json.getJSONObject("request");
        assertEquals("cn.asr.rec", request.getString("coreType"));
        assertEquals("comm", request.getString("res"));
        // env is a list of key=value pairs, each ending in a semicolon. setUseTxtPost(true) gives
        // use_txtpost=1, setUserId gives the quoted userid, and the other keys keep their
        // defaults.
        assertEquals("use_txtpost=1;use_emotion=0;use_sex=0;rec_wrd_sep=\"\";use_cn_conf=0;userid=\"u1\";",
                request.getString("env"));
    }

    @Test
    public void dnnWakeupRequestIsNativeWithoutVad() throws Exception {
        LocalWakeupDnnParams params = new LocalWakeupDnnParams();
        params.setWords(new String[]{"luo bo"});
        params.setThreshold(new float[]{0.44f});
        JSONObject json = new JSONObject(params.toString());

        assertEquals("native", json.getString("type"));
        assertEquals(0, json.getInt("vadEnable"));
        assertEquals("cn.wakeup", json.getJSONObject("request").getString("coreType"));
        // The word list and the thresholds go into env, here one word and 0.44, each key ending in
        // a semicolon.
        assertEquals("words=luo bo;thresh=0.44;", json.getJSONObject("request").getString("env"));
        assertEquals(LocalWakeupDnnParams.TAG, params.getTag());
    }

    @Test
    public void withoutAudioParamsNoAudioOrEchoBlock() throws Exception {
        SpeechParams params = new LocalGrammarParams();
        // Dropping the audio parameters removes both the audio and the echo blocks, and also turns
        // off use of the recorder.
        params.setIsAttachAudioParam(false);
        JSONObject json = new JSONObject(params.toString());

        assertFalse(json.has("audio"));
        assertFalse(json.has("echo"));
        assertFalse(params.isUseRecorder());
        assertEquals("cn.gram", json.getJSONObject("request").getString("coreType"));
    }
}
