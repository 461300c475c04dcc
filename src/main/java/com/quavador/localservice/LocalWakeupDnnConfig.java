/*
 * Uses core type "cn.wakeup" like LocalWakeupConfig but adds no keys of its own.
 */
package com.quavador.localservice;

public class LocalWakeupDnnConfig extends BaseLocalConfig {

    public LocalWakeupDnnConfig() {
        super();
        setCoreType("cn.wakeup");
    }

}
