/*
 * Configures an on-device recognition request with core type "cn.asr.rec". Some setters (hyps,
 * beam, grammar id, context id, slot names and contents, resName) write straight into the
 * inherited reqJson. The others only store a field, which toEnv later folds into one
 * semicolon-separated "env" string. toJSON puts that string under "env" and then defers to the
 * parent's toJSON, so field-backed settings reach the request only through toJSON.
 */
package com.quavador.param;

import com.quavador.common.AIConstant;
import com.quavador.common.JSONUtil;
import com.quavador.speech.SpeechParams;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalASRParams extends SpeechParams {
	/**
	 * The mode code is compared against AIConstant.RT_MODE_OFF, RT_MODE_FRAME and RT_MODE_VAD in
	 * toEnv. A value matching none of them adds no real-time keys.
	 */
	private int useRTMode = 0;
	private int nbest  = 0;
	private boolean useXbnfRec = false; 
	private boolean useConf = true ;   
	private boolean usePinyin = false;  
	private boolean useForceout = true;  
	/**
	 * Negative scores act as unset. toEnv emits confirm_score or cancel_score only when the value
	 * is 0 or more, so the default -1 leaves both out.
	 */
	private float confirmScore = -1;
	private float cancelScore = -1;
	private boolean disableComm = false;

	private static final String KEY_HYPS = "hyps";
	private static final String KEY_BEAM = "beam";
	private static final String KEY_ENV  = "env";
	private static final String KEY_NBEST = "nbest";
	private static final String KEY_XBNF = "use_xbnf_rec";
	private static final String KEY_CONF = "use_conf_dnn";
	private static final String KEY_PINYIN = "use_pinyin";
	private static final String KEY_GRAMMAR_ID = "grammarRecordId";
	private static final String KEY_RES_NAME   = "resName";
	private static final String KEY_SLOT_NAME   = "slotName";
	private static final String KEY_SLOt_CONTENT   = "slotContent";
	private static final String KEY_CONTEXT_ID = "contextId";
	private static final String KEY_USE_FRAME_SPLIT = "use_frame_split";
	private static final String KEY_USE_FORCEOUT = "use_forceout";
	private static final String KEY_USE_VAD_RESTART = "use_vad_restart";
	private static final String KEY_CONFIRM_SCORE = "confirm_score";
	private static final String KEY_CANCEL_SCORE = "cancel_score";
	private static final String KEY_DISABLE_COMM = "disable_comm";
	public static final String TAG = "LocalASRParams";

	public LocalASRParams() {
		setType("native");
		setCoreType("cn.asr.rec");
		setTag(TAG);
	}
 

	/**
	 *  设置最优候选结果个数
	 *  范围: 1~10，超出范围时不设置
	 * @param nbest 最优候选结果个数
	 */
	public void setNBest(int nbest) {
		// The value is stored unchecked. The 1 to MAX_NBEST_VALUE range is applied only when toEnv
		// runs, so the default 0 or an out-of-range value simply omits nbest.
		this.nbest = nbest;
	}

	/**
	 * Builds key=value pairs, each ending in ";", in a fixed order: nbest, xbnf, conf, real-time
	 * keys, confirm, cancel, forceout, pinyin, disable_comm. With nbest 0, scores -1 and RT mode
	 * RT_MODE_OFF, the defaults give
	 * "use_xbnf_rec=0;use_conf_dnn=1;use_forceout=1;use_pinyin=0;disable_comm=0;".
	 */
	private String toEnv() {
		StringBuilder stringBuilder = new StringBuilder();
		if(1 <= nbest &&  nbest <= AIConstant.MAX_NBEST_VALUE) {
			stringBuilder.append(KEY_NBEST + "=" + nbest + ";");
		}
		
		stringBuilder.append(
				KEY_XBNF + "=" + (useXbnfRec ? "1" : "0") + ";");
		
		stringBuilder.append(
				KEY_CONF + "=" + (useConf ? "1" : "0") + ";");
		
		// Both real-time modes turn on frame splitting. They differ only in use_vad_restart, which
		// is 0 for frame mode and 1 for VAD mode.
		if(useRTMode != AIConstant.RT_MODE_OFF) {
			if(useRTMode == AIConstant.RT_MODE_FRAME) {
			stringBuilder.append(
					KEY_USE_FRAME_SPLIT + "= 1;");
			
			stringBuilder.append(
					KEY_USE_VAD_RESTART + "= 0;");
			} else if(useRTMode == AIConstant.RT_MODE_VAD){
				stringBuilder.append(
						KEY_USE_FRAME_SPLIT + "= 1;");
				
				stringBuilder.append(
						KEY_USE_VAD_RESTART + "= 1;");
			}
		}
		
		// Float concatenation formats the number, so a confirm score of 0.5 becomes
		// "confirm_score=0.5;".
		if(confirmScore >= 0) {
			stringBuilder.append(
					KEY_CONFIRM_SCORE + "=" + confirmScore + ";");
		}
		
		if(cancelScore >= 0) {
			stringBuilder.append(
					KEY_CANCEL_SCORE + "=" + cancelScore + ";");
		}
		
		
		stringBuilder.append(
				KEY_USE_FORCEOUT + "=" + (useForceout ? "1" : "0") + ";");
		
		stringBuilder.append(
				KEY_PINYIN + "=" + (usePinyin ? "1" : "0") + ";");

		stringBuilder.append(
				KEY_DISABLE_COMM + "=" + (disableComm ? "1" : "0") + ";");
		return stringBuilder.toString();
	}

	/** 
	 * 使能xbnf识别
	 * @param useXbnfRec: true,开启，false,关闭
	 */
	public void setUseXbnfRec(boolean useXbnfRec) {
		this.useXbnfRec = useXbnfRec;
	}

	/**
	 * 使能置信分
	 * @param useConf：true,开启，false,关闭
	 */
	public void setUseConf(boolean useConf) {
		this.useConf = useConf;
	}

	/**
	 * 使能拼音功能
	 * @param usePinyin: true,开启，false,关闭
	 */
	public void setUsePinYin(boolean usePinyin) {
		this.usePinyin = usePinyin;
	}

	/**
	 * 设置输出hyps
	 * @param hyps hyps值
	 */
	public void setHyps(int hyps) {
		// Unlike the flag and score setters, this writes to reqJson immediately. The value stays
		// there across toJSON calls, and no setter in this class removes it.
		JSONUtil.putQuietly(reqJson, KEY_HYPS, hyps); 
	}

	/**
	 * 设置beam值
	 * @param beam beam值
	 */
	public void setBeam(int beam) {
		JSONUtil.putQuietly(reqJson, KEY_BEAM, beam); 
	}

	/**
	 *  设置grammarRecordId
	 * @param grammarId grammarRecordId
	 */
	public void setGrammarId(String grammarId) {
		JSONUtil.putQuietly(reqJson, KEY_GRAMMAR_ID, grammarId); 
	}

	/**
	 * 设置上下文id。
	 * @param contextId上下文id
	 */
	public void setContextId(String contextId) {
		JSONUtil.putQuietly(reqJson, KEY_CONTEXT_ID, contextId); 
	}
	
	/**
	 * 设置槽位名称slotName，可以是一个或多个。
	 * @param slotName：槽位名称
	 */
	public void setSlotName(String[] slotName) {
		// A null array makes Arrays.asList throw NullPointerException before anything is stored;
		// the same holds for setSlotContent.
		JSONUtil.putQuietly(reqJson, KEY_SLOT_NAME, new JSONArray(Arrays.asList(slotName)));	
	}
	
	/**
	 * 设置槽位内容slotContent，可以是一个或多个。slotContent须和slotName一一对应。
	 * @param slotContent槽位内容。
	 */
	public void setSlotContent(String[] slotContent) {
		JSONUtil.putQuietly(reqJson, KEY_SLOt_CONTENT, new JSONArray(Arrays.asList(slotContent)));	
	}

	/**
	 * 设置resName
	 * @param resName
	 */
	public void setResName(String resName) {
		JSONUtil.putQuietly(reqJson, KEY_RES_NAME, resName); 
	}
	
	/**
	 * 设置cancel_score，小于0时不设置
	 * @param cancelScore: cancel_score
	 */
	public void setCancelScore(float cancelScore) {
		this.cancelScore = cancelScore;
	}
	
	/**
	 * 设置confirm_score，小于0时不设置
	 * @param confirmScore: confirm_score
	 */
	public void setConfirmScore(float confirmScore) {
		 this.confirmScore  = confirmScore;
	}

	public boolean isUseForceout() {
		return useForceout;
	}

	/**
	 * 开启vad截断后是否强制给出识别结果
	 * @param useForceout: if true, 会在vad end的时候给出识别结果
	 */
	public void setUseForceout(boolean useForceout) {
		this.useForceout = useForceout;
	}


	/**
	 * 设置引擎识别实时音频实时结果
	 * @param rtMode 0：常规模式，1：部分实时模式，2：实时模式
	 */
	public void setRTMode(int rtMode) {
		this.useRTMode = rtMode;
	}
	
	
	public int getRTMode() {
		return this.useRTMode ;
	}
	
	/**
	 * 设置disable_comm
	 * @param disableComm : true,开启，false,关闭
	 */
	public void setDisableComm(boolean disableComm) {
		this.disableComm = disableComm;
	}
	
	public boolean isDisableComm() {
		return this.disableComm ;
	}
	
	@Override
	public JSONObject toJSON() {
		// env is rebuilt from the current fields on every call, so changing a flag between two
		// toJSON calls changes the env sent by the second.
		JSONUtil.putQuietly(reqJson, KEY_ENV, toEnv());
		return super.toJSON();
	}

}
