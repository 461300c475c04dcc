/*
 * Builds a one-key JSON object that nests the settings gathered in moduleCfg under the core type
 * name set by each subclass constructor.
 */
package com.quavador.localservice;

import android.text.TextUtils;

import com.quavador.common.JSONUtil;

import org.json.JSONObject;

public class BaseLocalConfig implements LocalConfig{

    protected JSONObject moduleCfg = new JSONObject();
    private String coreType;
    private String resBinFile;

    public void setCoreType(String coreType){
        this.coreType = coreType;
    }

    public void setResBinPath(String resBinFile) {
        this.resBinFile = resBinFile;
    }

    public String getResBinPath() {
        return resBinFile;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();

        // Only a non-empty path is added, and because moduleCfg itself is written, the entry stays
        // there on later calls.
        if (!TextUtils.isEmpty(resBinFile)) {
            JSONUtil.putQuietly(moduleCfg, LocalConfig.KEY_RES_BIN_PATH, resBinFile);
        }

        JSONUtil.putQuietly(result, coreType, moduleCfg);

        return result;
    }

    public String getCoreType(){
        return this.coreType;
    }

}
