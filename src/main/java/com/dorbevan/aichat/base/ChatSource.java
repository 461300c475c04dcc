/*
 * Chat backends; ChatManager accepts only Turing, the single constant.
 */
package com.dorbevan.aichat.base;

public enum ChatSource {
    Turing;
}
