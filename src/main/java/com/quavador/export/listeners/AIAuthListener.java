/*
 * Callbacks that report whether authorization succeeded or failed, with an error description on
 * failure.
 */
package com.quavador.export.listeners;

/**
 * 授权回调接口
 */
public interface AIAuthListener {

    void onAuthSuccess();

    void onAuthFailed(String error);
}
