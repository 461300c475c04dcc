/*
 * Decides whether an engine reply reports an error by lowercasing the whole string, parsing it as
 * JSON, and looking for error keys at the top level and then inside a nested "result" object. An
 * empty reply, or one that fails to parse, counts as no error.
 */
package com.quavador;

import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 内部处理类，用于判断引擎返回中是否包含错误。
 */
public class AIErrorProcessor {


    public boolean processErrorCallbak(String retString) {
        boolean hasError = false;

        if (!TextUtils.isEmpty(retString)) {
            // Lowercasing lets mixed-case keys match, so {"result":{"errorId":5}} becomes
            // "errorid" and is reported as an error. Values are lowercased too.
            retString = retString.toLowerCase(Locale.ENGLISH);
            JSONObject json = null;
            try {
                if (!TextUtils.isEmpty(retString)) {
                    json = new JSONObject(retString);
                } else {
                    return hasError;
                }

                // 键名与已转为小写的返回字符串比较
                if ((json.has("errid") || json.has("error"))) {
                    hasError = true;
                } else {
                    json = json.optJSONObject("result");
                    if (json != null) {
                        // The nested object is checked for "errorid", not the top-level "error"
                        // key.
                        if ((json.has("errid") || json.has("errorid"))) {
                            hasError = true;
                        }
                    }
                }
            } catch (Exception e) {
                // A parse failure is only printed, and hasError stays false.
                e.printStackTrace();
            }
        }

        return hasError;
    }

}
