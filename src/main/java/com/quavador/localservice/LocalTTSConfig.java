/*
 * Configuration for core type "cn.sent.syn". Its toJSON copies the resource path and an optional
 * dictionary path into moduleCfg before handing off to the base serialiser.
 */
package com.quavador.localservice;

import android.text.TextUtils;

import com.quavador.common.JSONUtil;

import org.json.JSONObject;

public class LocalTTSConfig extends BaseLocalConfig {

    private final static String KEY_DIR_PATH = "resDirPath";
    private final static String KEY_DICT_PATH = "dictPath";
    private String mDictPath;

    public void setDictPath(String dictPath){
	    this.mDictPath = dictPath;
    }

    public String getDictPath(){
	return this.mDictPath;
    }

    public LocalTTSConfig() {
        super();
        setCoreType("cn.sent.syn");
    }

    @Override
    public JSONObject toJSON() {
        // Written even when unset; a non-empty path is also written as resBinPath by the base
        // class.
        JSONUtil.putQuietly(moduleCfg, KEY_DIR_PATH, getResBinPath());

		if(!TextUtils.isEmpty(getDictPath())) {
			JSONUtil.putQuietly(moduleCfg, KEY_DICT_PATH, getDictPath());
		}
        return super.toJSON();
    }

}
