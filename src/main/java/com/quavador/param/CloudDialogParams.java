/*
 * Configures a cloud dialog request on top of SpeechParams. Most setters store a ready-formatted
 * env fragment, where null means the fragment is left out. toEnv joins the fragments in a fixed
 * order. toJSON decides between a text request and an audio request based on refText, then
 * delegates to super.toJSON.
 */
package com.quavador.param;

import android.text.TextUtils;

import com.quavador.common.AIConstant;
import com.quavador.common.JSONUtil;
import com.quavador.speech.SpeechParams;

import org.json.JSONObject;

public class CloudDialogParams extends SpeechParams {
    public static final String TAG = "CloudDialogParams";
    private static final String KEY_ENV_TEXT = "env";
    private static final String KEY_REF_TEXT = "refText";
    private static final String KEY_USE_FRAME_SPLIT = "use_frame_split";
    private static final String KEY_USE_VAD_RESTART = "use_vad_restart";

    String env;
    String refText;
    String envLoc;
    String envNbest;
    int dlgType;
    String envDomain;
    String envDlgDomain;
    String envLbsCity;
    int useRTMode = 0;

    public CloudDialogParams() {
        super();
        this.setCoreType("cn.dlg.ita");
        this.setTag(CloudDialogParams.TAG);
    }

    public void setRefText(String refText) {
        this.refText = refText;
    }

    /**
     * A null city or loc becomes an empty quoted value. Latitude and longitude are appended
     * through float-to-string conversion, so 31.5f gives "latitude=31.5;".
     */
    public void setLocation(String city, String loc, float latitude,
                            float longitude) {

        envLoc = "" + "city=\"" + (city == null ? "" : city) + "\";"
                + "loc=\"" + (loc == null ? "" : loc) + "\";" + "latitude="
                + latitude + ";" + "longitude=" + longitude + ";";


    }

    /**
     * Values from 1 up to MAX_NBEST_VALUE are kept and quoted, for example 2 gives nbest="2";.
     * Zero, negative or too-large values clear the fragment instead.
     */
    public void setNbest(int nbest) {
        if (nbest <= 0 || nbest > AIConstant.MAX_NBEST_VALUE) {
            envNbest = null;
        } else {
            envNbest = "nbest=" + "\"" + nbest + "\";";
        }

    }

    /**
     * A null or empty domain clears the fragment, so toEnv leaves the domain key out.
     */
    public void setDomain(String domain) {
        if (!TextUtils.isEmpty(domain)) {
            envDomain = "domain=\"" + domain + "\";";
        } else {
            envDomain = null;
        }
    }

    public void setDlgDomain(String domain) {
        if (!TextUtils.isEmpty(domain)) {
            envDlgDomain = "dlg_domain=\"" + domain + "\";";
        } else {
            envDlgDomain = null;
        }
    }

    public void setLbsCity(String lbsCity) {
        if (!TextUtils.isEmpty(lbsCity)) {
            envLbsCity = "lbs_city=\"" + lbsCity + "\";";
        } else {
            envLbsCity = null;
        }
    }

    @Override
    public void setVersion(String version) {
        super.setVersion(version);
    }

    public void setRTMode(final int mode) {
        this.useRTMode = mode;
    }

    /**
     * Output order is location, nbest, domain, dlg_domain, lbs_city, then the real-time keys.
     * Frame mode sends frame split 1 with VAD restart 0, VAD mode sends both as 1, and any other
     * non-off mode adds nothing.
     */
    private String toEnv() {
        StringBuilder envBuilder = new StringBuilder();
        if (envLoc != null) {
            envBuilder.append(envLoc);
        }
        if (envNbest != null) {
            envBuilder.append(envNbest);
        }
        if (envDomain != null) {
            envBuilder.append(envDomain);
        }
        if (envDlgDomain != null) {
            envBuilder.append(envDlgDomain);
        }

        if (envLbsCity != null) {
            envBuilder.append(envLbsCity);
        }

        if (useRTMode != AIConstant.RT_MODE_OFF) {
            if (useRTMode == AIConstant.RT_MODE_FRAME) {
                envBuilder.append(KEY_USE_FRAME_SPLIT + "= 1;");
                envBuilder.append(KEY_USE_VAD_RESTART + "= 0;");
            } else if (useRTMode == AIConstant.RT_MODE_VAD) {
                envBuilder.append(KEY_USE_FRAME_SPLIT + "= 1;");
                envBuilder.append(KEY_USE_VAD_RESTART + "= 1;");
            }
        }

        return envBuilder.toString();
    }

    @Override
    public JSONObject toJSON() {
        // Non-empty refText makes this a text request without audio parameters. Otherwise the
        // refText key is removed, so text left from an earlier toJSON call does not stay in
        // reqJson, and audio parameters are attached.
        if (!TextUtils.isEmpty(refText)) {
            setIsAttachAudioParam(false);
            JSONUtil.putQuietly(reqJson, KEY_REF_TEXT, refText);
        } else {
            setIsAttachAudioParam(true);
            JSONUtil.removeQuietly(reqJson, KEY_REF_TEXT);
        }
        JSONUtil.putQuietly(reqJson, KEY_ENV_TEXT, toEnv());
        return super.toJSON();
    }

}
