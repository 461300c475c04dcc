/*
 * Wraps a native engine handle behind the AIBaseEngine methods, passing the engineId stored by
 * init to each aiengine_ native function. Every method after init depends on that id, and destroy
 * deletes the handle and zeroes the id. start and getInfo read text replies out of preallocated
 * byte buffers, trimming off the unused zero bytes.
 */
package com.quavador;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.common.Log;

public class AIEngine extends AIBaseEngine {

	static final String TAG = AIEngine.class.getName();

	public static native long aiengine_new(String cfg, Object callback);
	public static native int aiengine_start(long engine, String cfg, byte[] ret, aiengine_callback callback);
	public static native int aiengine_feed(long engine, byte[] data,int size);
	public static native int aiengine_echo(long engine, byte[] data,byte[] refdata, int data_type, int refdata_type);
	public static native int aiengine_stop(long engine);
	public static native int aiengine_cancel(long engine);
	public static native int aiengine_delete(long engine);
	public static native int aiengine_opt(long engine, int type, byte[] val, int val_size);
	public static native int aiengine_log(long engine, String val);

	@Override
	public long getEngineId() {
	    return engineId;
	}

	@Override
	public long init(String cfg, Context context) {
		// The Context goes to aiengine_new in its callback argument, and the returned handle is
		// stored for all later calls.
		engineId = aiengine_new(cfg,context);
		Log.d(TAG, "AIEngine.new():"+engineId);
		return engineId;
	}

	@Override
	public String start(String cfg, aiengine_callback callback) {
		String reply = null;
		// A null or empty cfg means no native call and a null reply, which looks the same as a
		// failure to callers.
		if (!TextUtils.isEmpty(cfg)) {
			// The native side writes its reply here. Trailing zero bytes it leaves are removed by
			// trim(), which drops every character at or below the space character.
			byte[] strRet = new byte[64];
			int code = 0;
			Log.d(TAG, "AIEngine.start():"+engineId);
			code = aiengine_start(engineId, cfg, strRet, callback);
			// Negative codes are failures and return null. Other codes decode all 64 bytes with
			// the default charset.
			if (code < 0){
				Log.e(TAG, "AIEngine.start() failed! Error code: " + code);
			} else {
				reply = (new String(strRet)).trim();
			}
		}
		return reply;
	}

	@Override
	public int feed(byte[] data) {
		// The size argument is the whole array length, so data must be non-null.
		return aiengine_feed(engineId, data, data.length);
	}

	@Override
	public int feed(byte[] data, byte[] refdata, int data_type, int refdata_type) {
		return aiengine_echo(engineId, data, refdata, data_type,refdata_type);
	}

	@Override
	public int stop() {
		Log.d(TAG, "AIEngine.stop():"+engineId);
		return aiengine_stop(engineId);
	}

	@Override
	public int cancel() {
		Log.d(TAG, "AIEngine.cancel():"+engineId);
		return aiengine_cancel(engineId);
	}

	@Override
	public int destroy() {
		Log.d(TAG, "AIEngine.delete():"+engineId);
		int res = aiengine_delete(engineId);
		Log.d(TAG, "AIEngine.delete() finished:"+engineId);
		// After deletion the id is reset, so further calls pass 0 rather than the stale handle.
		engineId = 0;
		return res;
	}

	@Override
	public String getInfo(int key) {
		byte[] retVal = new byte[1024];
		// aiengine_opt serves as a getter here, returning how many bytes it wrote into the
		// 1024-byte buffer. A count of 3 gives a three-byte string, and 0 or a negative count
		// gives null.
		int val_len = aiengine_opt(engineId, key, retVal, 1024);
		String strValue=null;
		if(val_len>0){
			strValue = new String(retVal, 0, val_len);
			strValue=strValue.trim();
		}
		return strValue;
	}

	@Override
	public void setInfo(int key, byte[] val) {
		Log.d(TAG, "AIEngine.opt(): type:" + key + " data:" + val.toString() + " :"+engineId);
		// The same opt entry point as getInfo, with val as the input value; its result is ignored.
		aiengine_opt(engineId, key, val, val.length);
	}
}
