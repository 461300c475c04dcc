package com.quavador.common.util;

/**
 * Switches of the speech server.
 */
public class Constant {

    /** 打开引擎调试输出 */
    public static boolean DEBUG_ENABLE = false;

    /** 保存唤醒回录音 */
    public static boolean WAKEUP_CACHE_ENABLE = false;
}
