package com.dorbevan.carrobot.upgrade.download;

/**
 * Callbacks through which DownloadTask reports a download and UpgradeCheckTask reports the check
 * request; the shown tasks pass error codes 0, 4 and 5.
 */
public interface DownloadListener {
    
    public void onStart();
    
    public void onProgress(long totalSize, long curSize);
    
    public void onComplete();
    
    public void onFinish();
    
    public void onUnzipStart();
    
    public void onUnzipComplete();
    
    public void onError(int errorCode);
    
    public void onUnzipProgress(long total, long current);
    
}
