// Stand-in for the AMap map SDK class of this name, written from this project's callers.
package com.amap.api.maps;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Called by the map as it draws. The stand-in map draws on a plain View without OpenGL, so the
 * gl and config arguments are null: onSurfaceCreated before the first frame, onSurfaceChanged
 * when the size changes, onDrawFrame after each drawn frame while the map is resumed, and
 * OnMapReferencechanged when the map is cleared.
 */
public interface CustomRenderer {
	void onSurfaceCreated(GL10 gl, EGLConfig config);

	void onSurfaceChanged(GL10 gl, int width, int height);

	void onDrawFrame(GL10 gl);

	void OnMapReferencechanged();
}
