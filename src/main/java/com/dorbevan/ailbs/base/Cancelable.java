/*
 * Single-method contract for stopping a query; AbstractQuery implements it.
 */
package com.dorbevan.ailbs.base;

public interface Cancelable {
    void cancel();
}
