package com.quavador.common;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * JSONObject writes that never throw: a value JSON refuses (NaN, infinity) is logged and left out.
 */
public class JSONUtil {

    private static final String TAG = "JSONUtil";

    /**
     * Sets key to value; a null value removes the key.
     */
    public static void putQuietly(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Log.w(TAG, "put " + key + " failed: " + e.getMessage());
        }
    }

    /**
     * Puts every entry of the map, keys by their String form.
     */
    public static void putQuietly(JSONObject json, Map<?, ?> map) {
        if (map == null) {
            return;
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            putQuietly(json, String.valueOf(entry.getKey()), entry.getValue());
        }
    }

    public static void removeQuietly(JSONObject json, String key) {
        if (json != null) {
            json.remove(key);
        }
    }
}
