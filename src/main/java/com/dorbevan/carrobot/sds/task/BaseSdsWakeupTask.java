/*
 * Base for wakeup tasks, whose events arrive as TaskPayload objects routed by their type code.
 * Code 0 hands the WakeupResult to the subclass's handleWakeup and sends any message it returns as
 * feedback, tagged with the payload text as input type. Codes 1 and 2 each dispatch a microphone
 * UIAction, for ready-for-speech and recorder-stopped, with the input type taken from the payload
 * text.
 */
package com.dorbevan.carrobot.sds.task;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.asr.AIServerConnector;
import com.dorbevan.carrobot.sds.SdsMessage;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.sds.uiaction.UIActionDispatcher;

import org.json.JSONObject;

public abstract class BaseSdsWakeupTask extends SdsTask {

    /**
     * Event passed into onEvent: type selects the branch, data is the WakeupResult for code 0, and
     * text names the input type.
     */
    public static class TaskPayload {
        private int type;
        private Object data;
        private String text;

        public TaskPayload(int type, Object data, String text) {
            this.type = type;
            this.data = data;
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public int getType() {
            return type;
        }

        public Object getData() {
            return data;
        }
    }

    public BaseSdsWakeupTask(String name, String state, JSONObject data) {
        super(name, state, data);
        setType(2);
        // data must be non-null here, since toString is called on it while logging.
        AILog.d("BaseSdsWakeupTask", "create Task [" + name + "] with data: [" + data.toString() + "] ,state:" + state);
    }

    @Override
    public void onEvent(Object event) {
        // Any event that is not a TaskPayload fails this cast with ClassCastException; codes other
        // than 0, 1 and 2 fall through the switch and do nothing.
        TaskPayload payload = (TaskPayload) event;
        switch (payload.getType()) {
            case 0:
                SdsMessage message = handleWakeup((AIServerConnector.WakeupResult) payload.getData());
                // A null result from handleWakeup means no feedback is sent for this wakeup.
                if (message != null) {
                    message.setInputType(payload.getText());
                    super.notifyFeedback(message);
                }
                break;
            case 1: //发送唤醒事件
                UIAction uiAction = new UIAction();
                uiAction.setViewType(UIAction.ViewType.VIEW_MIC);
                uiAction.setViewAction(UIAction.ViewAction.VIEW_ACTION_READY_FOR_SPEECH);
                uiAction.setInputType(UIAction.InputType.getType(payload.getText()));
                UIActionDispatcher.getInstance().dispatch(null, uiAction);
                break;
            case 2: //发送录音停止事件
                UIAction stoppedAction = new UIAction();
                stoppedAction.setViewType(UIAction.ViewType.VIEW_MIC);
                stoppedAction.setViewAction(UIAction.ViewAction.VIEW_ACTION_RECORDER_STOPPED);
                stoppedAction.setInputType(UIAction.InputType.getType(payload.getText()));
                UIActionDispatcher.getInstance().dispatch(null, stoppedAction);
                break;
        }
    }

    /**
     * Returns the message to report for a wakeup, or null to report nothing.
     */
    public abstract SdsMessage handleWakeup(AIServerConnector.WakeupResult result);
}
