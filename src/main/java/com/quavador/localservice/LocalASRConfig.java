/*
 * Configuration for core type "cn.asr.rec". Its setters write netBinPath and cmdNetBinPath
 * straight into moduleCfg, so the base toJSON emits them unchanged.
 */
package com.quavador.localservice;

import com.quavador.common.JSONUtil;

public class LocalASRConfig extends BaseLocalConfig {

    private final static String KEY_NET_BIN_PATH = "netBinPath";
    private final static String KEY_CMD_NET_BIN_PATH = "cmdNetBinPath";

    public LocalASRConfig() {
        super();
        setCoreType("cn.asr.rec");
    }

    public void setNetBinPath(String netBinPath) {
        JSONUtil.putQuietly(moduleCfg, KEY_NET_BIN_PATH, netBinPath);
    }

    public void setCmdNetBinPath(String cmdNetBinPath) {
        JSONUtil.putQuietly(moduleCfg, KEY_CMD_NET_BIN_PATH, cmdNetBinPath);
    }

}
