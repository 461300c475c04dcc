/*
 * Configuration for core type "cn.sds". Its setters write straight into moduleCfg, and setIsBin
 * stores the flag as the number 1 or 0 rather than a JSON boolean.
 */
package com.quavador.localservice;

import com.quavador.common.JSONUtil;

public class LocalDialogConfig extends BaseLocalConfig {

    private final static String KEY_CFG_PATH = "cfgPath";
    private final static String KEY_IS_BIN = "isbin";

    public LocalDialogConfig() {
        super();
        setCoreType("cn.sds");
    }

    public void setCfgPath(String cfgPath) {
        JSONUtil.putQuietly(moduleCfg, KEY_CFG_PATH, cfgPath);
    }

    public void setIsBin(boolean isBin) {
        JSONUtil.putQuietly(moduleCfg, KEY_IS_BIN, isBin ? 1 : 0);
    }

}
