package com.dorbevan.carrobot.offlinemap;

/**
 * Callbacks for offline map task status, results and completion.
 */
public interface OfflineTaskListener {

	void onStatus(int status, int completeCode, String city);

	void onResult(boolean isFailure, String result);

	void onResultDetail(boolean isFailure, String city, String target);

	void onFinish();
	
}
