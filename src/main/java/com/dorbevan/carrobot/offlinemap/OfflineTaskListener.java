package com.dorbevan.carrobot.offlinemap;

/**
 * Callbacks for offline map download status, update checks, removals and the end of loading.
 */
public interface OfflineTaskListener {

	void onDownload(int status, int completeCode, String city);

	void onCheckUpdate(boolean hasNew, String name);

	void onRemove(boolean success, String city, String describe);

	void onInitFinished();
	
}
