/*
 * Callbacks a player reports through: readiness, pause and resume, playback progress, stop,
 * errors, and completion of a session.
 */
package com.quavador.audio;

import com.quavador.AIError;

public interface AIPlayerListener {
	public void onReady();

	public void onResumed();

	public void onPaused();

	public void onProgress(int progress, int total, boolean isPlaying);

	public void onStopped();

	public void onError(AIError error);

	public void onCompletion(long sessionId);

}
