/*
 * Callback with no arguments and no result, run by whoever holds it.
 */
package com.dorbevan.carrobot.callback;

public interface VoidCallback {
	 void call();
}
