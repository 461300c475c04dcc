/*
 * Contract for local module configs: key names shared by implementations, plus serialisation to
 * JSON.
 */
package com.quavador.localservice;

import org.json.JSONObject;

public interface LocalConfig {

    public static final String KEY_RES_BIN_PATH = "resBinPath";
    public static final String KEY_SAMPLE_RATE = "sampleRate";

    public JSONObject toJSON();

}
