/*
 * Configures a combined wake-up and recognition request ("cn.wakeuprec") with VAD off and a
 * maximum speech time of 0. Local recognition flags live in fields and are turned by toEnv into an
 * env string nested under a "cn.asr.rec" object. Cloud core type and resource go into a separate
 * "cloud" object, while pause_interval sits at the top level. toJSON assembles all three into the
 * inherited reqJson and then defers to the parent, whereas hyps, beam, grammar id and context id
 * are written into reqJson directly by their setters.
 */
package com.quavador.param;

import com.quavador.AISampleRate;
import com.quavador.common.AIConstant;
import com.quavador.common.JSONUtil;
import com.quavador.speech.SpeechParams;

import org.json.JSONObject;

public class LocalWakeupASRParams extends SpeechParams {
	
	private int useRTMode = 0;
	private int nbest  = 0;
	//是否开启xbnf语法识别
	private boolean useXbnfRec = false; 
	//是否输出置信分
	private boolean useConf = true;
	//是否开启vad截断后是否强制给出识别结果
	private boolean useForceout = true;    
	// 是否开启拼音
	private boolean usePinyin = false;
	//输出识别结果的停顿时间
	private int pauseInterval;
	/**
	 * -1 means not sent, because toEnv adds the score keys only for values of 0 or more.
	 */
	private float confirmScore = -1;
	private float cancelScore = -1;
	/**
	 * The defaults "comm" and "cn.dlg.ita" go out in the "cloud" object unless setCloudRes or
	 * setCloudCoreType replaces them.
	 */
	private String cloudRes = "comm";
	private String cloudCoreType = "cn.dlg.ita";

	private static final String KEY_USE_FRAME_SPLIT = "use_frame_split";
	private static final String KEY_USE_VAD_RESTART = "use_vad_restart";
	private static final String KEY_CONFIRM_SCORE = "confirm_score";
	private static final String KEY_CANCEL_SCORE = "cancel_score";
	private static final String KEY_ENV  = "env";
	private static final String KEY_HYPS = "hyps";
	private static final String KEY_BEAM = "beam";
	private static final String KEY_NBEST = "nbest";
	private static final String KEY_XBNF = "use_xbnf_rec";
	private static final String KEY_CONF = "use_conf_dnn";
	private static final String KEY_PINYIN = "use_pinyin";
	private static final String KEY_GRAMMAR_ID = "grammarRecordId";
	private static final String KEY_CONTEXT_ID = "contextId";
	private static final String KEY_USE_FORCEOUT = "use_forceout";
	// 输出识别结果图停顿时间
	private static final String KEY_PAUSE_INTERVAL 	= "pause_interval";

	public static final String TAG = "LocalWakeupLocalASRParams";

	public LocalWakeupASRParams() {
		setType("native");
		setCoreType("cn.wakeuprec");
		setVadEnable(false);
		setMaxSpeechTimeS(0);
		setTag(TAG);
	}

	@Override
	public void setSampleRate(AISampleRate sampleRate) {
		super.setSampleRate(sampleRate);
	}

	/**
	 * 设置输出n个最佳的结果，范围1~10，超出范围时不设置
	 * @param nbest 输出n个最佳的结果
	 */
	public void setNBest(int nbest) {
		// The range is checked only in toEnv. With nbest 3 and a maximum of at least 3, "nbest=3;"
		// is emitted; 0 or a value above the maximum emits nothing.
		this.nbest = nbest;
	}
	
	/**
	 * 是否开启xbnf识别
	 * @param useXbnfRec: true,开启，false,关闭
	 */
	public void setUseXbnfRec(boolean useXbnfRec) {
		this.useXbnfRec = useXbnfRec;
	}

	/**
	 * 是否输出置信分
	 * @param useConf: true,开启，false,关闭
	 */
	public void setUseConf(boolean useConf) {
		this.useConf = useConf;
	}

	/**
	 * 设置 hyps 的值
	 * @param hyps hyps值
	 */
	public void setHyps(int hyps) {
		JSONUtil.putQuietly(reqJson, KEY_HYPS, hyps); 
	}

	/**
	 * 设置解码激活词图剪枝的阈值
	 * @param beam  beam值
	 */
	public void setBeam(int beam) {
		JSONUtil.putQuietly(reqJson, KEY_BEAM, beam); 
	}

	/**
	 * 设置 grammarRecordId 的值
	 * @param grammarId grammarRecordId
	 */
	public void setGrammarId(String grammarId) {
		JSONUtil.putQuietly(reqJson, KEY_GRAMMAR_ID, grammarId); 
	}

	/**
	 * 设置contextId的值
	 * @param contextId contextId
	 */
	public void setContextId(String contextId) {
		JSONUtil.putQuietly(reqJson, KEY_CONTEXT_ID, contextId); 
	}
	
	public void setCancelScore(float cancelScore) {
		this.cancelScore = cancelScore;
	}
	
	public void setConfirmScore(float confirmScore) {
		 this.confirmScore  = confirmScore;
	}

	public boolean isUseForceout() {
		return this.useForceout;
	}
	
	public void setUseForceout(boolean forceout) {
		this.useForceout = forceout;
	}
	
	public void setCloudCoreType(String coreType) {
		this.cloudCoreType = coreType;
	}
	
	public void setCloudRes(String res) {
		this.cloudRes = res;
	}
	
	/**
	 * 设置实时识别模式
	 * @param rtMode: 0：非实时识别模式，1：部分实时模式，2：实时模式
	 */
	public void setRTMode(int rtMode) {
		this.useRTMode = rtMode;
	}
	
	public int getRTMode() {
		return this.useRTMode;
	}
	
	/**
	 * 设置输出识别结果图停顿时间
	 * @param interval 输出识别结果图停顿时间
	 */
	public void setPauseInterval(int interval){
		this.pauseInterval = interval;
	}
	
	public void setUsePinYin(boolean usePinyin) {
        this.usePinyin = usePinyin;
	}
	
	/**
	 * Differs from the recognition-only env string in two ways: it has no disable_comm, and pinyin
	 * comes before forceout. With nbest 0, scores -1 and RT mode RT_MODE_OFF, the defaults give
	 * "use_xbnf_rec=0;use_conf_dnn=1;use_pinyin=0;use_forceout=1;".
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
		
		// Frame mode sends use_frame_split 1 with use_vad_restart 0, and VAD mode sends both as 1.
		// Any other code adds nothing.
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
		
		if(confirmScore >= 0) {
			stringBuilder.append(
					KEY_CONFIRM_SCORE + "=" + confirmScore + ";");
		}
		
		if(cancelScore >= 0) {
			stringBuilder.append(
					KEY_CANCEL_SCORE + "=" + cancelScore + ";");
		}
		
		
		stringBuilder.append(
				KEY_PINYIN + "=" + (usePinyin ? "1" : "0") + ";");
		
		stringBuilder.append(
				KEY_USE_FORCEOUT + "=" + (useForceout ? "1" : "0") + ";");
		return stringBuilder.toString();
		 
	}
	

	
	/**
	 * Only env goes into this nested object; hyps, beam and the ids written by their setters stay
	 * at the top level of reqJson.
	 */
	private JSONObject toLocalAsrParamJson() {
		JSONObject localparam = new JSONObject();
		JSONUtil.putQuietly(localparam, KEY_ENV, toEnv());
		return localparam;
	}
	
	/**
	 * A new object is built on each call, so the cloud settings reflect the fields at the moment
	 * toJSON runs.
	 */
	private JSONObject toCloudParamJson() {
		JSONObject cloud = new JSONObject();
		JSONUtil.putQuietly(cloud, "coreType", cloudCoreType);
		JSONUtil.putQuietly(cloud, "res", cloudRes);
		return cloud;
	}
	
	@Override
	public JSONObject toJSON() {
		
		// The three keys are distinct, so their order does not matter. All three are refreshed
		// from the current fields on each call before super.toJSON runs.
		JSONUtil.putQuietly(reqJson, KEY_PAUSE_INTERVAL, pauseInterval);
		JSONUtil.putQuietly(reqJson, "cn.asr.rec", toLocalAsrParamJson());
		JSONUtil.putQuietly(reqJson, "cloud", toCloudParamJson());
		
		return super.toJSON();
	}
}
