package com.dorbevan.carrobot.upgrade.download;

public interface DownloadListener {
    
    public void onStart();
    
    public void onProgress(long totalSize, long curSize);
    
    public void onComplete();
    
    public void onFinish();
    
    public void onCancel();
    
    public void onAbort();
    
    public void onError(int errorCode);
    
    public void onSizeChanged(long oldSize,long newSize);
    
}
