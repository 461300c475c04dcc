/*
 * Configuration for core type "cn.dlgres" that writes the resource directory path into moduleCfg
 * under "resDirPath".
 */
package com.quavador.localservice;

import com.quavador.common.JSONUtil;

public class LocalDialogResConfig extends BaseLocalConfig {

    private final static String KEY_DIR_PATH = "resDirPath";

    public LocalDialogResConfig() {
        super();
        setCoreType("cn.dlgres");
    }

    public void setDirPath(String dirPath) {
        JSONUtil.putQuietly(moduleCfg, KEY_DIR_PATH, dirPath);
    }
}
