/*
 * Keeps a value with a snapshot and a version; setValue sets both and resets version to 0.
 */
package com.dorbevan.util;

public class ValueHolder<T> {
	T value;
	T snapshot;
	int version = 0;
	public void setValue(T val) {
		value = val;
		snapshot = val;
		version = 0;
	}
}
