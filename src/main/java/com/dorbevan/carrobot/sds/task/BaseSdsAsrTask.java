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

/**
 * Turns recogniser events into mic UI actions. Only type 0 also passes a parsed message to the
 * listener.
 */
public abstract class BaseSdsAsrTask extends SdsTask {

	public static class AsrEvent {
		public AsrEvent(int type, Object data,String inputType) {
			this.type = type;
			this.data = data;
			this.inputType = inputType;
		}

		/**
		 * Defaults to voice input. getInputType also falls back to voice and stores it when null
		 * or empty was passed in.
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
		// data must be an AsrEvent. Event types outside 0 to 3, -1, 7 and 8 are ignored.
		AsrEvent asrEvent = (AsrEvent) data;
		switch (asrEvent.getType()) {
			case 0:
				// The result object must be non-null because it is logged and parsed here.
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
				double confLimit=0.4;
				String rec="";
				boolean needUpdate=false;
				JSONObject resultJSON = resultParser.getResultJSON();
				// With "rec" present, the text is shown only when confidence reaches 0.4. For
				// example, 0.35 is hidden and 0.4 is shown. Without "rec", the input text is
				// always shown and conf stays 0.0.
				if (resultJSON.has("rec")) {
					rec = resultJSON.optString("rec");
					conf = resultParser.getConf();
					if(conf>=confLimit){
						needUpdate=true;
					}
				} else {
					rec = resultParser.getInput();
					needUpdate=true;
				}
				if(needUpdate ){
					AILog.d("BaseSdsAsrTask","rec:"+rec+" ,conf:"+conf);
					uiAction.setOutput(rec);
					UIActionDispatcher.getInstance().dispatch(null, uiAction);
				}
					// Runs whether or not the text was shown. A null message is logged but not
					// forwarded.
					SdsMessage res = parseResult(resultObject);
					if (res != null) {
						res.setInputType(asrEvent.getInputType());
						notifyFeedback(res);
					}
					AILog.e("BaseSdsAsrTask", "sds input bundle:" + res);
				break;
			case 1:
				de.greenrobot.event.EventBus.getDefault().post(new FlagEvent(true));
				UIAction uiAction2 = new UIAction();
				uiAction2.setViewType(UIAction.ViewType.VIEW_MIC);
				uiAction2.setViewAction(UIAction.ViewAction.VIEW_ACTION_READY_FOR_SPEECH);
				uiAction2.setInputType(UIAction.InputType.getType(asrEvent.getInputType()));
				UIActionDispatcher.getInstance().dispatch(null, uiAction2);
				break;
			case 2:
				de.greenrobot.event.EventBus.getDefault().post(new FlagEvent(false));
				UIAction uiAction3 = new UIAction();
				uiAction3.setViewType(UIAction.ViewType.VIEW_MIC);
				uiAction3.setViewAction(UIAction.ViewAction.VIEW_ACTION_RECORDER_STOPPED);
				uiAction3.setInputType(UIAction.InputType.getType(asrEvent.getInputType()));
				UIActionDispatcher.getInstance().dispatch(null, uiAction3);
				break;
			case 3:
				UIAction uiAction4 = new UIAction();
				uiAction4.setViewType(UIAction.ViewType.VIEW_MIC);
				uiAction4.setViewAction(UIAction.ViewAction.VIEW_ACTION_RMS);
				// Data must be a Float for this event type.
				uiAction4.setRmsDb(((Float) asrEvent.getData()).floatValue());//音量大小
				uiAction4.setInputType(UIAction.InputType.getType(asrEvent.getInputType()));
				UIActionDispatcher.getInstance().dispatch(null, uiAction4);
				break;
			case -1:
				UIAction uiAction5 = new UIAction();
				uiAction5.setViewType(UIAction.ViewType.VIEW_MIC);
				uiAction5.setOutput("" + asrEvent.getData());
				uiAction5.setViewAction(UIAction.ViewAction.VIEW_ACTION_RECORDER_ERR);
				uiAction5.setInputType(UIAction.InputType.getType(asrEvent.getInputType()));
				UIActionDispatcher.getInstance().dispatch(null, uiAction5);
				break;
			case 7:
				UIAction aiAction6 = new UIAction();
				aiAction6.setViewType(UIAction.ViewType.VIEW_MIC);
				aiAction6.setViewAction(UIAction.ViewAction.VIEW_ACTION_VAD_BEGIN_OF_SPEECH);
				aiAction6.setInputType(UIAction.InputType.getType(asrEvent.getInputType()));
				UIActionDispatcher.getInstance().dispatch(null, aiAction6);
				break;
			case 8:
				UIAction aiAction7 = new UIAction();
				aiAction7.setViewType(UIAction.ViewType.VIEW_WECHAT);
				aiAction7.setViewAction(UIAction.ViewAction.VIEW_ACTION_REALBACK_TEMP_RESULT);
				// Data must be a WeChatAsrRealBackInfo for this event type.
				aiAction7.setOutput((WeChatAsrRealBackInfo) asrEvent.getData());
				aiAction7.setInputType(UIAction.InputType.getType(asrEvent.getInputType()));
				UIActionDispatcher.getInstance().dispatch(null, aiAction7);
		}
	}

	public BaseSdsAsrTask(String name, String state, JSONObject data) {
		super(name, state, data);
		setType(TASK_ASR);
		// data must be non-null; it is logged through toString.
		AILog.d("BaseSdsAsrTask", "create Task [" + name + "] with data: ["
				+ data.toString() + "] ,state:" + state);
	}

	public abstract SdsMessage parseResult(AIResult aiResult);
}
