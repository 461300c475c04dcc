/*
 * Callbacks through which a task reports completion, feedback as an SdsMessage, or an AIError to
 * whatever runs it.
 */
package com.dorbevan.carrobot.sds.task;

import com.quavador.AIError;
import com.dorbevan.carrobot.sds.SdsMessage;

public interface TaskListener {

    void onTaskExecuteComplete(SdsTask SdsTask);

    void onTaskFeedback(SdsTask SdsTask, SdsMessage sdsMessage);

    void onTaskExecuteError(SdsTask SdsTask, AIError error);

}
