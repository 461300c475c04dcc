/*
 * Maps a TaskHandle's mode to a concrete UpgradeTask that reports to the given listener.
 */
package com.dorbevan.fotaupgrade.app.upgrade;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.fotaupgrade.app.UpgradeListener;

/**
 * Creates the upgrade task matching a handle's mode.
 */
public class TaskFactory {


    /**
     * Returns a PatchRunnable for Mode_PATCH (17) or a ZipRunnable for Mode_ZIP (1). A null handle
     * or listener, or any other mode, yields null, so callers must check the result before running
     * it.
     */
    public static <T extends UpgradeTask> UpgradeTask createTask(TaskHandle handle, final UpgradeListener listener){
        UpgradeTask handleRunnable = null;
        if(listener == null || handle == null)
            return null;
        switch(handle.getMode()) {
            case TaskHandle.Mode_PATCH:
                AILog.i("Jerome", "createRunnable Mode_PATCH");
                handleRunnable = new PatchRunnable(listener);
                break;

            case TaskHandle.Mode_ZIP:
                AILog.i("Jerome", "createRunnable Mode_ZIP");
                handleRunnable = new ZipRunnable(listener);
                break;

            default:
                break;
        }
        return handleRunnable;
    }
}
