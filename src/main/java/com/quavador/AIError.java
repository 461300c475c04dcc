package com.quavador;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Locale;

/**
 * An error of the speech SDK: an id and a text, plus the recordId of the query it belongs to. It is
 * thrown inside the SDK (recorder) and travels to clients through the binders as a Parcelable.
 */
public class AIError extends Exception implements Parcelable {

    /** 服务端或引擎的网络错误 */
    public static final int ERR_NETWORK = 70911;
    /** 语法资源文件不存在 */
    public static final int ERR_GRAM_FILE_NOT_EXIST = 70918;

    private int errId;
    private String error;
    private String recordId;

    public AIError(int errId, String error) {
        this.errId = errId;
        this.error = error;
    }

    /**
     * Builds the error from an engine reply: the id and text are read from the top level when it
     * has "errId" or "error", otherwise from the "result" object ("errId" or "errorId"); key case
     * does not matter. A first argument that is no JSON but a number is taken as the id itself.
     */
    public AIError(String engineJson, String recordId) {
        this.recordId = recordId;
        this.errId = -1;
        try {
            JSONObject json = new JSONObject(engineJson);
            JSONObject holder = json;
            if (findKey(json, "errid") == null && findKey(json, "error") == null) {
                JSONObject result = json.optJSONObject("result");
                if (result != null) {
                    holder = result;
                }
            }
            String idKey = findKey(holder, "errid");
            if (idKey == null) {
                idKey = findKey(holder, "errorid");
            }
            if (idKey != null) {
                errId = holder.optInt(idKey, -1);
            }
            String textKey = findKey(holder, "error");
            error = textKey != null ? holder.optString(textKey) : engineJson;
            if (this.recordId == null) {
                this.recordId = json.optString("recordId", null);
            }
        } catch (JSONException e) {
            try {
                errId = Integer.parseInt(engineJson.trim());
                error = recordId;
                this.recordId = null;
            } catch (RuntimeException notNumber) {
                error = engineJson;
            }
        } catch (RuntimeException e) {
            error = engineJson;
        }
    }

    private static String findKey(JSONObject json, String lowerName) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.toLowerCase(Locale.ENGLISH).equals(lowerName)) {
                return key;
            }
        }
        return null;
    }

    private AIError(Parcel in) {
        errId = in.readInt();
        error = in.readString();
        recordId = in.readString();
    }

    public int getErrId() {
        return errId;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * True for a failure of the network under a cloud request (no connection, timeouts).
     */
    public boolean isNetWorkError() {
        return errId == ERR_NETWORK;
    }

    @Override
    public String getMessage() {
        return error;
    }

    @Override
    public String toString() {
        return "AIError{errId=" + errId + ", error=" + error + ", recordId=" + recordId + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errId);
        dest.writeString(error);
        dest.writeString(recordId);
    }

    public static final Parcelable.Creator<AIError> CREATOR = new Parcelable.Creator<AIError>() {

        @Override
        public AIError createFromParcel(Parcel source) {
            return new AIError(source);
        }

        @Override
        public AIError[] newArray(int size) {
            return new AIError[size];
        }
    };
}
