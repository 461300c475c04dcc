/*
 * Callbacks an upgrade task reports through: download progress, finishing with or without version
 * and description, and failure with an error code.
 */
package com.dorbevan.fotaupgrade.app;

public interface UpgradeListener {
    public void onDownloadProgress(String fileName, String version, int percent, long total, long downloaded, long speed);
    public void onFinished(boolean success, String fileName, String path);
    public void onFinishedDetail(boolean success, String fileName, String path, String version, String description);
    public void onFailure(int errorCode, String fileName, String version);
}
