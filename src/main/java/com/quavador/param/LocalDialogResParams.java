/*
 * Carries an address-book JSON for an on-device resource request with core type "cn.dlgres" and no
 * recorder. setRecResult keeps the supplied object, and toJSON places it under "addressBook" in
 * the inherited reqJson before deferring to the parent.
 */
package com.quavador.param;

import com.quavador.common.JSONUtil;
import com.quavador.common.Log;
import com.quavador.speech.SpeechParams;

import org.json.JSONObject;

/**
 * 通讯录资源参数类
 * 
 */
public class LocalDialogResParams extends SpeechParams {

	public static final String KEY_ADDRESSBOOK = "addressBook";
	public static final String TAG = "LocalDialogResParams";

	private JSONObject mAddressBookJso;

	public LocalDialogResParams() {
		setCoreType("cn.dlgres");
		setType("native");
		setTag(TAG);
		setUseRecorder(false);
	}

	public JSONObject getResultJSON() {
		return mAddressBookJso;
	}

	/**
	 * @param jso  通讯录
	 */
	public void setRecResult(JSONObject jso) {
		// A null argument is logged and ignored, leaving any earlier address book in place. The
		// field is therefore null only if no valid object was ever set.
		if (jso == null) {
			Log.e(TAG, "Invalid addressBook Json");
		} else {
			this.mAddressBookJso = jso;
		}
	}

	@Override
	public JSONObject toJSON() {
		JSONUtil.putQuietly(reqJson, KEY_ADDRESSBOOK, mAddressBookJso);
		return super.toJSON();
	}
}
