/*
 * Holds one engine result: either a JSON reply kept as a String, or a binary reply kept as a list
 * of byte chunks under one record id. The three-argument factory creates the result, and the
 * four-argument bundleResults appends later chunks to it. Parceling writes JSON as a string and
 * binary as a length-prefixed byte array, joining the chunks when resultObject is null. The parcel
 * constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.quavador;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quavador.common.AIConstant;
import com.quavador.common.Util;

import java.util.ArrayList;

/**
 * 引擎返回结果类，用于保存引擎返回的结果
 */
public class AIResult implements Parcelable {

    final static int AIRESULT_BUFFER_LENGTH = 1024 * 10;

    /**
     * The chunk list exists only for results the factory created with the binary type; otherwise
     * it is null, and appending or joining needs it.
     */
    private ArrayList<byte[]> mDataArray;
    private byte[] mDataBuffer;
    public Object resultObject;
    public int dataType;
    /**
     * The byte count of the binary payload, set while writing or reading a parcel.
     */
    private int length;
    private int mCurrentPos = 0;

    public long timestamp;
    public boolean last = false;
    public String recordId;

    public AIResult() {

    }

    /**
     * Reads fields in the order writeToParcel writes them: type, last flag as one byte, record id,
     * payload, timestamp. For binary, the array is sized from the length prefix before
     * readByteArray fills it.
     */
    private AIResult(Parcel in) {
        dataType = in.readInt();
        last = in.readByte() == 1;
        recordId = in.readString();
        if (dataType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
            resultObject = in.readString();
        } else {
            length = in.readInt();
            resultObject = new byte[length];
            in.readByteArray((byte[]) resultObject);
        }
        timestamp = in.readLong();
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String id) {
        this.recordId = id;
    }

    /**
     * Returns the internal list itself, so chunks appended later show up through it.
     */
    public ArrayList<byte[]> getData() {
        return mDataArray;
    }

    public Object getResultObject() {
        return this.resultObject;
    }

    public void setResultObject(Object obj) {
        this.resultObject = obj;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long time) {
        this.timestamp = time;
    }

    public boolean isLast() {
        return this.last;
    }

    public void setLast(boolean isLast) {
        this.last = isLast;
    }

    public int getResultType() {
        return this.dataType;
    }

    public void setResultType(int type) {
        this.dataType = type;
    }

    @Override
    public String toString() {
        // A binary result from the factory has a null resultObject, so this gives "null".
        return String.valueOf(resultObject);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dataType);
        dest.writeByte((byte) (last ? 1 : 0));
        dest.writeString(recordId);
        if (dataType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
            dest.writeString((String) resultObject);
        } else {
            // A result read from a parcel already holds its bytes in resultObject; a factory-built
            // one joins its chunks, e.g. chunks of 3 and 5 bytes give a length of 8.
            byte[] bytes = resultObject != null ? (byte[]) resultObject : joinData();
            length = bytes.length;
            dest.writeInt(length);
            dest.writeByteArray(bytes);
        }
        dest.writeLong(timestamp);
    }

    /**
     * Sums the chunk lengths, then copies the chunks in arrival order. Both passes run under the
     * lock that appends use, so the total cannot change between them.
     */
    private byte[] joinData() {
        synchronized (mDataArray) {
            int total = 0;
            for (byte[] chunk : mDataArray) {
                total += chunk.length;
            }
            byte[] joined = new byte[total];
            int pos = 0;
            for (byte[] chunk : mDataArray) {
                System.arraycopy(chunk, 0, joined, pos, chunk.length);
                pos += chunk.length;
            }
            return joined;
        }
    }

    /**
     * Parcelable requires a static field with this name to rebuild instances on the receiving
     * side.
     */
    public final static Parcelable.Creator<AIResult> CREATOR = new Parcelable.Creator<AIResult>() {

        @Override
        public AIResult createFromParcel(Parcel source) {
            return new AIResult(source);
        }

        @Override
        public AIResult[] newArray(int size) {
            return new AIResult[size];
        }
    };

    /**
     * Appends data to pb only when pb is non-null, type is binary, and pb's type and recordId
     * (compared by content) match. Otherwise the data is dropped. Appends are synchronized on the
     * list.
     */
    public static void bundleResults(AIResult result, int type, String recordId, byte[] data) {
        if (result != null && type == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {
            if (result.getResultType() == type && TextUtils.equals(result.getRecordId(), recordId)) {
                synchronized (result.mDataArray) {
                    result.mDataArray.add(data);
                }
            }
        }
    }

    /**
     * @param type 结果类型
     * @param recordId 音频唯一标识符
     * @param data 结果数据
     */
    public static AIResult bundleResults(int type, String recordId, byte[] data) {
        // A JSON payload is converted to a String through Util.newUTF8String. A binary payload
        // starts the chunk list with this first chunk. Any other type stores no payload, but still
        // records the id, time and type. The timestamp is creation time and is not updated by
        // later appends.
        AIResult result = new AIResult();
        if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
            result.setResultObject(Util.newUTF8String(data));
        } else if (type == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {
            result.mDataArray = new ArrayList<byte[]>(100);
            result.mDataArray.add(data);
        }
        result.setRecordId(recordId);
        result.setTimestamp(System.currentTimeMillis());
        result.setResultType(type);
        return result;
    }

}
