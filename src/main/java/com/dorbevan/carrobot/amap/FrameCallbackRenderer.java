/*
 * Collects per-frame hooks and runs each registered one from the AMap custom renderer's
 * onDrawFrame; the other renderer callbacks do nothing. Callbacks may be added or removed at any
 * time, including from inside a callback.
 */
package com.dorbevan.carrobot.amap;

import com.amap.api.maps.CustomRenderer;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FrameCallbackRenderer implements CustomRenderer
{
	/**
	 * The copy-on-write list lets a callback add or remove callbacks during the draw loop without
	 * a ConcurrentModificationException; each frame iterates over a snapshot.
	 */
	private CopyOnWriteArrayList<FrameCallback> frameCallbacks = new CopyOnWriteArrayList<FrameCallback>();

	public void addFrameCallback(FrameCallback callback)
	{
		if (!frameCallbacks.contains(callback))
		{
			frameCallbacks.add(callback);
		}
	}

	public void removeFrameCallback(FrameCallback callback)
	{
		if (frameCallbacks.contains(callback))
		{
			frameCallbacks.remove(callback);
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
	}

	@Override
	public void OnMapReferencechanged()
	{
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		for (FrameCallback callback : frameCallbacks)
		{
			if (callback != null)
			{
				callback.onFrame();
			}
		}
	}

}
