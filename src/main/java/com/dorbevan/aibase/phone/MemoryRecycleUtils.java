package com.dorbevan.aibase.phone;

/** Asks the VM to give back memory after large views or bitmaps are dropped. */
public class MemoryRecycleUtils {

	public static void gc() {
		System.gc();
		System.runFinalization();
	}
}
