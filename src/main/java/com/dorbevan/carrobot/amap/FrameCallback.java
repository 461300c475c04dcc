/*
 * Single hook that FrameCallbackRenderer invokes once for each drawn map frame.
 */
package com.dorbevan.carrobot.amap;

public interface FrameCallback
{
	/**
	 * 回调方法，在GL线程
	 */
	void onFrame();
}
