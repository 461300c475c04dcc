/*
 * Wraps a SpeechEngine so that one engine does local wakeup followed by local grammar recognition,
 * and reports its callbacks through an AILocalWakeupASRListener. The four resource names and the
 * debug key must be set before init, because init reads them to build the resource paths, the
 * asset copy list and the debug setting. init nests the wakeup and ASR configs inside one
 * LocalWakeupASRConfig and creates the engine with a listener adapter. Later setters write into
 * mParams, which is handed over on every start(). The adapter sorts JSON results into wakeup hits
 * and recognition results.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.audio.AIAudioRecorder;
import com.quavador.common.AIConstant;
import com.quavador.common.Log;
import com.quavador.common.Util;
import com.quavador.export.listeners.AILocalWakeupASRListener;
import com.quavador.localservice.LocalASRConfig;
import com.quavador.localservice.LocalWakeupASRConfig;
import com.quavador.localservice.LocalWakeupConfig;
import com.quavador.param.LocalWakeupASRParams;
import com.quavador.speech.SpeechEngine;
import com.quavador.speech.SpeechListener;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 唤醒+解码引擎
 */
public class AILocalWakeupASREngine {
	static final String TAG = AILocalWakeupASREngine.class.getName();
	
	/**
	 * Config objects and parameters owned by this instance; init passes the config tree to the
	 * engine, and start passes mParams.
	 */
	AIEngineConfig mConfig;
	LocalWakeupASRConfig mLocalWakeupASRConfig;
	LocalWakeupConfig mLocalWakeupConfig;
	LocalASRConfig mLocalASRConfig;
	LocalWakeupASRParams mParams;
	SpeechEngine mEngine;

	/**
	 * Bare file names, not paths; init joins each one to the resource directory and also lists
	 * them for copying from assets.
	 */
	String mWakeupNetBinName;
	String mWakeupResBinName;
	String mAsrNetBinName;
	String mAsrResBinName;
	/**
	 * When true, the ASR net bin is left out of the asset copy list, although init still points
	 * the ASR config at the same path in the resource directory.
	 */
	boolean mNetSkipCopy;
	
	/**
	 * Held until init passes it to mConfig, so setDBable has effect only when called before init.
	 */
	String debugSecret;
	
	/**
	 * Builds fresh config and engine objects, so no state is shared between instances.
	 */
	private AILocalWakeupASREngine() {
		mConfig = new AIEngineConfig(null, true);
		mConfig.setTag("AILocalWakeupASREngine");
		mLocalWakeupASRConfig = new LocalWakeupASRConfig();
		mLocalWakeupConfig = new LocalWakeupConfig();
		mLocalASRConfig = new LocalASRConfig();
		mParams = new LocalWakeupASRParams();
		mEngine = new SpeechEngine();
	}

	/** 获取唤醒+解码实例 */
	@Deprecated
	public static AILocalWakeupASREngine getInstance() {
		// Returns a new instance on each call, exactly as createInstance does.
		return createInstance();
	}
	
	public static AILocalWakeupASREngine createInstance() {
		return new AILocalWakeupASREngine();
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 * @param listener
	 * @param appKey
	 * @param secretKey
	 */
	public void init(Context context, AILocalWakeupASRListener listener,
			String appKey, String secretKey) {

		mConfig.setContext(context);
		mConfig.setAppKey(appKey);
		mConfig.setSecretKey(secretKey);
		mConfig.setDBable(debugSecret);
		// This line and the path lines below read the bin names, so the four setters must run
		// before init.
		mConfig.setAssetsResNames(getAssetsResNames());
		mLocalWakeupConfig.setResBinPath(Util.getResourceDir(context) + File.separator + mWakeupResBinName);
		mLocalWakeupConfig.setNetBinPath(Util.getResourceDir(context) + File.separator + mWakeupNetBinName);
		mLocalASRConfig.setNetBinPath(Util.getResourceDir(context) + File.separator + mAsrNetBinName);
		mLocalASRConfig.setResBinPath(Util.getResourceDir(context) + File.separator + mAsrResBinName);
		mLocalWakeupASRConfig.setWakeupConfig(mLocalWakeupConfig);
		mLocalWakeupASRConfig.setLocalASRConfig(mLocalASRConfig);
		// The wakeup and ASR configs are nested inside the combined config before it is attached,
		// so one engine receives both.
		mConfig.setLocalConfig(mLocalWakeupASRConfig);

		// The adapter turns the engine's generic SpeechListener calls into the wakeup and ASR
		// callbacks.
		mEngine.createEngine(new WakeupAsrListenerAdapter(listener), mConfig);

		// Kept in mParams, so it takes effect at start, not at creation.
		mParams.setIntervalTime(AIAudioRecorder.INTERVAL_HIGH);
	}

	/**
	 * 开始唤醒+解码
	 */
	public void start() {
		if (mEngine != null) {
			// mParams is read at each start, so parameter setters called after init still apply to
			// the next start.
			mEngine.start(mParams);
		}
	}

	/**
	 * 终止唤醒+解码，并中止录音
	 */
	public void stop() {
		if (mEngine != null) {
			mEngine.cancel();
		}
	}

	/**
	 * 停止唤醒+解码，并释放资源
	 */
	public void destroy() {
		if (mEngine != null) {
			mEngine.release();
		}
		// Names are cleared on release, so reusing this object means setting all four again before
		// the next init.
		mWakeupNetBinName = null;
		mWakeupResBinName = null;
		mAsrNetBinName = null;
		mAsrResBinName = null;
		mNetSkipCopy = false;
	}

	//------------------lua config-----------------
	/**
	 * @param fileName
	 *            lua 配置文件名，放到assets/相对目录下。相对路径即可，如aixxx.bin。
	 * 
	 */
	public void setLuaResName(String fileName) {
		mConfig.setLuaResName(fileName);
	}

	/**
	 * 返回assets中需要拷贝的资源文件名，不包括目录
	 * 
	 * @return
	 */
	private String[] getAssetsResNames() {
		// A missing name is only logged; the array is still built with whatever values are set.
		if(TextUtils.isEmpty(mWakeupNetBinName)||TextUtils.isEmpty(mWakeupResBinName)
				||TextUtils.isEmpty(mAsrNetBinName)||TextUtils.isEmpty(mAsrResBinName)){
			Log.e("QuavaDor Error", "res file name not set!");
		}
		String[] names = null;
		// With names w.net, w.res, a.net and a.res and skipCopy true, the result is {w.net, w.res,
		// a.res}; otherwise all four are returned.
		if(mNetSkipCopy){
			names = new String[] {
					mWakeupNetBinName,
					mWakeupResBinName,
					mAsrResBinName
			};
		}else{
			names = new String[] {
					mWakeupNetBinName,
					mWakeupResBinName,
					mAsrNetBinName,
					mAsrResBinName
			};			
		}

		return names;
	}
	
	//-----------------engine config------------------
	/**
	 * 设置本地唤醒置信网络 bin
	 * 
	 */
	public void setWakeupNetBin( String netBinName) {
		mWakeupNetBinName = netBinName;
	}

	/**
	 * 设置本地唤醒资源 bin（贝叶斯，词典等资源）
	 * 
	 */
	public void setWakeupResBin(String resBinName) {
		mWakeupResBinName = resBinName;
	}
	
	/**
	 * 设置本地语法识别库资源 bin
	 * 
	 */
	public void setASRNetBin( String netBinName) {
		mAsrNetBinName = netBinName;
	}
	/**
	 * Same as the one-argument form, but also sets whether the ASR net bin is skipped when assets
	 * are copied.
	 */
	public void setASRNetBin( String netBinName, boolean skipCopy) {
		setASRNetBin(netBinName);
		mNetSkipCopy = skipCopy;
	}
	
	/**
	 * 设置本地语法识别资源 bin/zip（包含字典，模型等资源）
	 * 
	 */
	public void setASRResBin(String resBinName) {
		mAsrResBinName = resBinName;
	}
	
	/*
	 * 是否需要强制唤醒,0:不要强制唤醒,1:强制唤醒
	 */
	public void setCoverWakeup(boolean cover){
		// The config stores the flag as an int: true becomes 1 and false becomes 0.
		mLocalWakeupASRConfig.setCoverWakeup(cover == true ? 1 : 0);
	}

	/**
	 * 端点检测后部处理静音长度
	 * 
	 */
	public void setPauseInterval(int pauseInterval) {
		mParams.setPauseInterval(pauseInterval);
	}
	
	/**
	 * 设置云端解码语言是否启用拼音
	 * @param usePinyin
	 */
	public void setUsePinyin(boolean usePinyin) {
		mParams.setUsePinYin(usePinyin);
	}

	/**
	 * 设置录音采样率
	 */
	public void setSampleRate(AISampleRate sampleRateType) {
		// Written to both the wakeup config and the params, so capture and wakeup use the same
		// rate.
		mLocalWakeupConfig.setSampleRate(sampleRateType);
		mParams.setSampleRate(sampleRateType);
	}

	/** 设置最大语音时长 */
	public void setMaxSpeechTimeS(int time) {
		mParams.setMaxSpeechTimeS(time);
	}
	
	/** 设置是否开启上传 */
	public void setUploadEnable(boolean uploadEnable) {
		mLocalWakeupASRConfig.setUploadEnable(uploadEnable);
	}
	
	/** 设置采集音频时长 */
	public void setAudioLength(int audioLength) {
		mLocalWakeupASRConfig.setAudioLength(audioLength);
	}
	
	/** 设置上传服务器 */
	public void setServer(String server) {
		mLocalWakeupASRConfig.setCloudServer(server);
	}
	
	/** 设置非唤醒源识别候选词 */
	public void setNactiveKeys(String[] nActiveKeys) {
		mLocalWakeupASRConfig.setNactiveKeys(nActiveKeys);
	}
	
	/** 设置云端候选词 */
	public void setCloudKeys(String[] cloudKeys) {
		mLocalWakeupASRConfig.setCloudKeys(cloudKeys);
	}
	
	/** 设置不上传词表 */
	public void setNoneKeys(String[] noneKeys) {
		mLocalWakeupASRConfig.setNoneKeys(noneKeys);
	}
	
	/**
	 * 设置在线资源
	 * @param cloudRes
	 */
	public void setCloudRes(String cloudRes) {
		mParams.setCloudRes(cloudRes);
	}
	
	/**
	 * 设置在线解码类型
	 * @param cloudCoreType
	 */
	public void setCloudCoreType(String cloudCoreType) {
		mParams.setCloudCoreType(cloudCoreType);
	}
	
	/**
	 * 配置debug参数
	 * 
	 * @param debugKey
	 */
	public void setDBable(String debugKey) {
		debugSecret = debugKey;
	}

	/**
	 * 设置用户id
	 * @param userId
	 */
	public void setUserId(String userId) {
		mParams.setUserId(userId);
	}
	
	/**
	 * 设置设备id
	 * @param deviceId
	 */
	public void setDeviceId(String deviceId) {
		mParams.setDeviceId(deviceId);
	}
	
	/**
	 * 设置是否开启音量回调
	 * @param volEnable
	 */
	@Deprecated
	public void setVolEnable(boolean volEnable) {
		mParams.setVolEnable(volEnable);
	}

	/**
	 * 设置vad资源
	 *
	 * @param vadResource vad资源名
	 */
	public void setVadResource(String vadResource) {
		mConfig.setVadResource(vadResource);
	}

	/**
	 * 设置vad静音时长
	 *
	 * @param pauseTime vad静音时间
	 */
	public void setPauseTime(int pauseTime) {
		mConfig.setPauseTime(pauseTime);
	}
	
	/**
	 * 设置回音消除使用的音频路径
	 * @param echoWavePath 音频文件路径
	 */
	public void setEchoWavePath(String echoWavePath) {
		mParams.setEchoWavePath(echoWavePath);
	}
	
	/** 是否使用mock数据*/
	public void setUseMock(boolean useMock) {
		mParams.setUseMock(useMock);
	}
	
	/** 如果使用了mock数据需要设置该项 */
	public void setData(byte[] data) {
		mParams.setData(data);
	}
	
	/** 是否模拟送音频的速度 */
	public void setIsSimulateSpeed(boolean isSimulateSpeed) {
		mParams.setIsSimulateSpeed(isSimulateSpeed);
	}
	
	/** 是否输出rec格式文本 */
	public void setUseXbnfRec(boolean useXbnfRec) {
		mParams.setUseXbnfRec(useXbnfRec);
	}
	
	/** 设置边录边识别的模式 */
	public void setRTMode(int rtMode) {
		mParams.setRTMode(rtMode);
	}
	
	/** 是否开启置信度 */
	public void setUseConf(boolean useConf) {
		mParams.setUseConf(useConf);
	}
	
	/** 确定阀值，信心值大于此值即为确认 */
	public void setConfirmScore(float confirmScore) {
		mParams.setConfirmScore(confirmScore);
	}

	/** 确定阀值，信心值小于此值即为取消 */
	public void setCancelScore(float cancelScore) {
		mParams.setCancelScore(cancelScore);
	}
	
	/** 返回n-best结果的个数 */
	public void setNBest(int nbest) {
		mParams.setNBest(nbest);
	}
	
	/** 是否开启强制输出 */
	public void setUseForceout(boolean useForceout) {
		mParams.setUseForceout(useForceout);
	}
	
	/**
	 * 是否使用独立线程。
	 *
	 */
	public void setUseIndividualThread(boolean useIndividualThread){
		mConfig.setUseIndividualThread(useIndividualThread);
	}
	
	
	/** SpeechEngine listener 适配 */
	private class WakeupAsrListenerAdapter implements SpeechListener {
		AILocalWakeupASRListener listener;

		public WakeupAsrListenerAdapter(AILocalWakeupASRListener listener) {
			super();
			this.listener = listener;
		}

		@Override
		public void onError(AIError error) {
			if (listener != null) {
				listener.onError(error);
			}
		}

		@Override
		public void onInit(int status) {
			if (listener != null) {
				listener.onInit(status);
			}
		}

		@Override
		public void onEvent(int type, Map params) {
		}

		@Override
		public void onResults(AIResult results) {
			// Only JSON results are handled; any other result type is dropped without notice.
			if (results.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
				try {
					JSONObject jsonObj = new JSONObject(results.getResultObject().toString());
					JSONObject res = jsonObj.optJSONObject("result");
					if (res != null) {
						// A "result" object holding "rec" or "input" counts as recognition output
						// and is passed on whole; any other "result" object is read as a wakeup
						// hit, and a result without "result" produces no callback.
						if(res.has("rec")||res.has("input")){
							if (listener != null) {
								listener.onAsrResult(results);
							}
						}else{
							// recordId comes from the top level and the wakeup fields from
							// "result"; opt reads give "" or 0 when a key is absent.
							String recordId = jsonObj.optString("recordId");
							int wakeupValue = res.optInt("wakeupValue");
							String wakeupWord = res.optString("wakeupWord");

							if (listener != null) {
								listener.onWakeup(recordId, wakeupValue, wakeupWord,
										results.isLast());
							}
						}
					}

				} catch (JSONException e) {
					// Unparsable JSON is only printed, so the listener gets no callback for that
					// result.
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onBeginningOfSpeech() {
			if (listener != null) {
				listener.onBeginningOfSpeech();
			}
		}

		@Override
		public void onEndOfSpeech() {
			if (listener != null) {
				listener.onEndOfSpeech();
			}
		}

		@Override
		public void onReadyForSpeech() {
			if (listener != null) {
				listener.onReadyForSpeech();
			}
		}

		@Override
		public void onRmsChanged(float rmsdB) {
			if (listener != null) {
				listener.onRmsChanged(rmsdB);
			}
		}

		@Override
		public void onRecorderReleased() {
			//do nothing
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
			if (listener != null) {
				listener.onBufferReceived(buffer);
			}
		}

		@Override
		public void onRecorderStopped() {
			if (listener != null) {
				// The engine's recorder-stopped event reaches the caller as onRecorderReleased.
				listener.onRecorderReleased();
			}
		}

	}
}
