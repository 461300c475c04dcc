package com.dorbevan.fotaupgrade.app;

/**
 * Callbacks reporting download progress, completion and failure of an upgrade transfer.
 */
public interface UpgradeListener {
    public void onDownloadProgress(String protocol, String path, int catetory, long current, long total, long speed);
    public void onFinished(boolean success, String file, String description);
    public void onFinishedDetail(boolean success, String file, String dst, String version, String description);
    public void onFailure(int category, String file, String description);
}
