/*
 * Turns speech-recognition engine events into microphone UI actions and, for final results, into
 * messages for the task listener. A caller wraps each event in an AsrEvent, and its int type picks
 * the branch in onEvent. Each branch builds a UIAction tagged with the event's input type and
 * hands it to the UIActionDispatcher singleton. For a result event, the subclass's parseResult
 * turns the raw engine result into an SdsMessage, which reaches the listener through
 * notifyFeedback. Codes outside the handled set are ignored.
 */
package com.dorbevan.carrobot.sds.task;

import android.text.TextUtils;

import com.quavador.AIResult;
import com.quavador.common.JSONResultParser;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.bean.WeChatAsrRealBackInfo;
import com.dorbevan.carrobot.event.FlagEvent;
import com.dorbevan.carrobot.sds.SdsMessage;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.sds.uiaction.UIActionDispatcher;

import org.json.JSONObject;

public abstract class BaseSdsAsrTask extends SdsTask {

	/**
	 * Carries one engine event. The type code decides how onEvent reads data: it must be an
	 * AIResult for 0, a Float for 3 and a WeChatAsrRealBackInfo for 8, and for -1 it is only
	 * turned into text.
	 */
	public static class AsrEvent {
		public AsrEvent(int type, Object data,String inputType) {
			this.type = type;
			this.data = data;
			this.inputType = inputType;
		}

		/**
		 * The constructor always assigns this field, so this initial value is overwritten. A null
		 * or empty input type is replaced with the voice name, and stored, on the first
		 * getInputType call.
		 */
		private String inputType = UIAction.InputType.INPUT_VOICE.getName();

		public String getInputType() {
			if(TextUtils.isEmpty(inputType)){
				inputType = UIAction.InputType.INPUT_VOICE.getName();
			}
			return inputType;
		}

		public int getType() {
			return type;
		}

		public Object getData() {
			return data;
		}

		private int type;
		private Object data;
	}


	@Override
	public void onEvent(Object data) {
		// The argument must be an AsrEvent; any other object throws ClassCastException.
		AsrEvent asrEvent = (AsrEvent) data;
		switch (asrEvent.getType()) {
			case 0:
				AIResult resultObject = (AIResult) asrEvent.getData();
				AILog.d("BaseSdsAsrTask", "aiResult: "
						+ resultObject.getResultObject().toString());
				JSONResultParser resultParser = new JSONResultParser(resultObject.getResultObject()
						.toString());
				UIAction uiAction = new UIAction();
				uiAction.setViewType(UIAction.ViewType.VIEW_MIC);
				uiAction.setViewAction(UIAction.ViewAction.VIEW_ACTION_RECORDER_REC);
				uiAction.setInputType(UIAction.InputType.getType(asrEvent.getInputType()));
				double conf=0.0;
				// A result with a rec field is shown only if its confidence reaches this limit:
				// with conf 0.35 the UI is left unchanged, while with 0.4 it is updated.
				double confLimit=0.4;
				String rec="";
				boolean needUpdate=false;
				JSONObject resultJSON = resultParser.getResultJSON();
				if (resultJSON.has("rec")) {
					rec = resultJSON.optString("rec");
					conf = resultParser.getConf();
					if(conf>=confLimit){
						needUpdate=true;
					}
				} else {
					// Without rec the input text is always shown, and conf stays 0.0 in the log.
					rec = resultParser.getInput();
					needUpdate=true;
				}
				if(needUpdate ){
					AILog.d("BaseSdsAsrTask","rec:"+rec+" ,conf:"+conf);
					uiAction.setOutput(rec);
					UIActionDispatcher.getInstance().dispatch(null, uiAction);
				}
					// Parsing and feedback run whether or not the UI was updated; a null message
					// from parseResult sends no feedback.
					SdsMessage res = parseResult(resultObject);
					if (res != null) {
						res.setInputType(asrEvent.getInputType());
						notifyFeedback(res);
					}
					AILog.e("BaseSdsAsrTask", "sds input bundle:" + res);
				break;
			case 1:
				// Posts FlagEvent(true) when the recognizer is ready, and case 2 posts
				// FlagEvent(false) on stop, both before the mic view changes.
				de.greenrobot.event.EventBus.getDefault().post(new FlagEvent(true));
				UIAction readyAction = new UIAction();
				readyAction.setViewType(UIAction.ViewType.VIEW_MIC);
				readyAction.setViewAction(UIAction.ViewAction.VIEW_ACTION_READY_FOR_SPEECH);
				readyAction.setInputType(UIAction.InputType.getType(asrEvent.getInputType()));
				UIActionDispatcher.getInstance().dispatch(null, readyAction);
				break;
			case 2:
				de.greenrobot.event.EventBus.getDefault().post(new FlagEvent(false));
				UIAction stoppedAction = new UIAction();
				stoppedAction.setViewType(UIAction.ViewType.VIEW_MIC);
				stoppedAction.setViewAction(UIAction.ViewAction.VIEW_ACTION_RECORDER_STOPPED);
				stoppedAction.setInputType(UIAction.InputType.getType(asrEvent.getInputType()));
				UIActionDispatcher.getInstance().dispatch(null, stoppedAction);
				break;
			case 3:
				UIAction rmsAction = new UIAction();
				rmsAction.setViewType(UIAction.ViewType.VIEW_MIC);
				rmsAction.setViewAction(UIAction.ViewAction.VIEW_ACTION_RMS);
				rmsAction.setRmsDb(((Float) asrEvent.getData()).floatValue());//音量大小
				rmsAction.setInputType(UIAction.InputType.getType(asrEvent.getInputType()));
				UIActionDispatcher.getInstance().dispatch(null, rmsAction);
				break;
			case -1:
				UIAction errorAction = new UIAction();
				errorAction.setViewType(UIAction.ViewType.VIEW_MIC);
				// Error data of any type, including null, is shown as its string form.
				errorAction.setOutput("" + asrEvent.getData());
				errorAction.setViewAction(UIAction.ViewAction.VIEW_ACTION_RECORDER_ERR);
				errorAction.setInputType(UIAction.InputType.getType(asrEvent.getInputType()));
				UIActionDispatcher.getInstance().dispatch(null, errorAction);
				break;
			case 7:
				UIAction speechBeginAction = new UIAction();
				speechBeginAction.setViewType(UIAction.ViewType.VIEW_MIC);
				speechBeginAction.setViewAction(UIAction.ViewAction.VIEW_ACTION_VAD_BEGIN_OF_SPEECH);
				speechBeginAction.setInputType(UIAction.InputType.getType(asrEvent.getInputType()));
				UIActionDispatcher.getInstance().dispatch(null, speechBeginAction);
				break;
			case 8:
				UIAction realBackAction = new UIAction();
				// Only this branch targets the WeChat view, passing a partial result instead of a
				// mic state.
				realBackAction.setViewType(UIAction.ViewType.VIEW_WECHAT);
				realBackAction.setViewAction(UIAction.ViewAction.VIEW_ACTION_REALBACK_TEMP_RESULT);
				realBackAction.setOutput((WeChatAsrRealBackInfo) asrEvent.getData());
				realBackAction.setInputType(UIAction.InputType.getType(asrEvent.getInputType()));
				UIActionDispatcher.getInstance().dispatch(null, realBackAction);
		}
	}

	public BaseSdsAsrTask(String name, String state, JSONObject data) {
		super(name, state, data);
		// Every subclass gets the ASR type, so isAsrType is true for it. data must be non-null
		// because the log line calls toString on it.
		setType(TASK_ASR);
		AILog.d("BaseSdsAsrTask", "create Task [" + name + "] with data: ["
				+ data.toString() + "] ,state:" + state);
	}

	/**
	 * Maps a raw engine result to the message sent as feedback; returning null skips the feedback.
	 */
	public abstract SdsMessage parseResult(AIResult aiResult);
}
