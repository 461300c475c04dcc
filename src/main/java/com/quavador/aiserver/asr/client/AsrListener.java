/*
 * Receives, in order of arrival, one recognition session's events from AsrClient: readiness,
 * speech start and end, volume, results, errors and recorder stop.
 */
package com.quavador.aiserver.asr.client;

import com.quavador.AIError;
import com.quavador.AIResult;

public interface AsrListener{

	public void onReadyForSpeech();
	
	public void onBeginningOfSpeech();

	public void onRmsChanged(float rmsdB);

	public void onEndOfSpeech();

	public void onError(AIError error);

	public void onResults(AIResult results);
	
	public void onRecorderStopped();
	
}
