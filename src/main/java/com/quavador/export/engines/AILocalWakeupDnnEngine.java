/*
 * Wraps a SpeechEngine to run local DNN wakeup from a single merged resource file and report hits
 * through an AILocalWakeupDnnListener. The resource name and debug key must be set before init:
 * init resolves the resource path, which either uses a given file path as it is or registers a
 * bare name for copying from assets. Wakeup and recording options go into mParams, which start
 * passes to the engine, while upload and temp-dir options go into mConfig. The adapter turns JSON
 * results into onWakeup calls that carry recordId, confidence and word.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.audio.AIAudioRecorder;
import com.quavador.common.AIConstant;
import com.quavador.common.Log;
import com.quavador.common.Util;
import com.quavador.export.listeners.AILocalWakeupDnnListener;
import com.quavador.localservice.LocalWakeupDnnConfig;
import com.quavador.param.LocalWakeupDnnParams;
import com.quavador.speech.SpeechEngine;
import com.quavador.speech.SpeechListener;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 本地唤醒引擎
 */
public class AILocalWakeupDnnEngine {
	static final String TAG = AILocalWakeupDnnEngine.class.getName();
	
	AIEngineConfig mConfig;
	LocalWakeupDnnConfig mLocalConfig;
	LocalWakeupDnnParams mParams;
	SpeechEngine mEngine;

	/**
	 * Either a bare asset name or a path with a directory; getResBinPath treats the two
	 * differently.
	 */
	String mResBinName;
	String debugSecret;
	
	private AILocalWakeupDnnEngine() {
		// Creates a fresh config, params and engine for each instance; nothing is shared between
		// instances.
		mConfig = new AIEngineConfig(null, false);
		mConfig.setTag("localWakeup");
		mLocalConfig = new LocalWakeupDnnConfig();
		mParams = new LocalWakeupDnnParams();
		mEngine = new SpeechEngine();
	}

	/** 获取实例 */
	@Deprecated
	public static AILocalWakeupDnnEngine getInstance() {
		return createInstance();
	}
	
	public static AILocalWakeupDnnEngine createInstance() {
		return new AILocalWakeupDnnEngine();
	}

	/**
	 * dnn唤醒引擎初始化
	 * 
	 * @param context
	 * @param listener
	 * @param appKey
	 * @param appSecret
	 */
	public void init(Context context, AILocalWakeupDnnListener listener,
			String appKey, String appSecret) {
		mConfig.setContext(context);
		mConfig.setAppKey(appKey);
		mConfig.setSecretKey(appSecret);
		// debugSecret is read here, so setDBable must be called first.
		mConfig.setDBable(debugSecret);

		// Resolved before the local config is attached, because resolving a bare name also fills
		// mConfig's asset copy list.
		mLocalConfig.setResBinPath(getResBinPath(context));
		mConfig.setLocalConfig(mLocalConfig);

		mEngine.createEngine(new WakeupDnnListenerAdapter(listener), mConfig);
		
		// Stored in mParams and applied at the next start.
		mParams.setIntervalTime(AIAudioRecorder.INTERVAL_LOW);
	}

	/**
	 * 设置识别监听
	 * 
	 * @param listener
	 */
	public void setListener(AILocalWakeupDnnListener listener) {
		// Wraps the new listener in a fresh adapter and installs it on the engine that already
		// exists, so callbacks from then on go to it.
		mEngine.setListener(new WakeupDnnListenerAdapter(listener));
	}

	/**
	 * 开启唤醒监听
	 */
	public void start() {
		if (mEngine != null){
			mEngine.start(mParams);
		}
	}

	/**
	 * 停止本次唤醒监听
	 */
	public void stop() {
		if (mEngine != null){
			mEngine.cancel();
		}
	}
	
	/**
	 * 停止唤醒,并释放资源
	 */
	public void destroy() {
		if (mEngine != null) {
			mEngine.release();
		}
		// The resource name is cleared, so a second init needs setResBin or setResBinPath again.
		mResBinName = null;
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
		if(TextUtils.isEmpty(mResBinName)){
			// A missing name is only logged; the one-element array may then hold null.
			Log.e("QuavaDor Error", "res file name not set!");
		}
		return new String[] {
				mResBinName
		};
	}
	
	/** 带目录的名称按文件路径使用，否则从assets拷贝到资源目录 */
	private String getResBinPath(Context context){
		// For example "/sdcard/wake.bin" has a parent, so it is used directly if the file exists
		// and otherwise logged with null returned; "wake.bin" has no parent, so it is queued for
		// asset copying and becomes resourceDir/wake.bin.
		String resBinPath = null;
		File resFile = new File(mResBinName);
		if(resFile.getParent() != null){
			if(resFile.exists()){
				resBinPath = mResBinName;
			}else{
				Log.e(TAG, "Model file :" + mResBinName + " not found !!");
			}
		}else{
			mConfig.setAssetsResNames(getAssetsResNames());
			resBinPath = Util.getResourceDir(context) + File.separator + mResBinName;
		}
		return resBinPath;
	}
	
	//-----------------engine config------------------
	/**
	 * 设置本地唤醒资源 bin（网络，贝叶斯，词典等资源）
	 * 
	 * @param resBinPath
	 */
	public void setResBinPath(String resBinPath) {
		// Both this and setResBin write the same field; getResBinPath decides whether the value is
		// a path or an asset name.
		mResBinName = resBinPath;
	}
	
	/**
	 * 设置本地唤醒合并资源 bin
	 */
	public void setResBin( String resBinName) {
		mResBinName = resBinName;
	}
	
	/**
	 * 设置唤醒成功后，是否停止录音
	 *
	 * @param stopOnWakeupSuccess
	 */
	public void setStopOnWakeupSuccess(boolean stopOnWakeupSuccess) {
		// Stored as the params' auto-stop-recorder flag, applied at start.
		mParams.setAutoStopRecorder(stopOnWakeupSuccess);
	}
	
	/**
	 * 设置引擎最大录音时间 单位秒
	 */
	public void setMaxSpeechTimeS(int maxSpeechTimeS) {
		mParams.setMaxSpeechTimeS(maxSpeechTimeS);
	}
	
	/** 唤醒音频保存路径，当前不生效 */
	public void setSaveAudioPath(String saveAudioPath) {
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

	/** 设置是否使用外部自定义录音
	 * 
	 * @param useCustomFeed
	 */
	public void setUseCustomFeed(boolean useCustomFeed){
		mParams.setUseCustomFeed(useCustomFeed);
	}
	
	/** 使用外部自定义录音时，调用此方法进行送音频 */
	public void feedData(byte[] buffer){
		if (mEngine != null){
			// Passes caller-supplied audio straight to the engine; this is meant to be used
			// together with setUseCustomFeed(true).
			mEngine.feed(buffer);
		}
	}
	
	/**
	 * 设置唤醒音频保存路径
	 * 
	 * @param tmpDir
	 */
	public void setTmpDir(String tmpDir){
		mConfig.setTmpDir(tmpDir);
	}
	
	/**
	 * 设置唤醒音频保存路径的大小，另见 {@link #setUploadQueueSize(int)}
	 * 
	 * @param tmpDirMaxSize
	 */
	public void setTmpDirMaxSize(int tmpDirMaxSize){
		mConfig.setTmpDirMaxSize(tmpDirMaxSize);
	}
	
	/** 是否开启唤醒音频上传*/
	public void setUploadEnable(boolean uploadEnable) {
		// DNN upload is always switched on here, while the caller's flag sets the general upload
		// switch.
		mConfig.setUploadDnnEnable(true);
		mConfig.setUploadEnable(uploadEnable);
	}
	
	/** 
	 * 设置上传服务器
	 */
	public void setUploadServer(String uploadServer) {
		mConfig.setUploadServer(uploadServer);
	}
	
	/** 设置打捞数据的间隔 */
	public void setUploadInterval(int uploadInterval) {
		mConfig.setUploadInterval(uploadInterval);
	}
	
	/**
	 * 设置最多打捞音频数据的数量
	 * 
	 * @param uploadQueueSize
	 */
	public void setUploadQueueSize(int uploadQueueSize){
		mConfig.setUploadQueueSize(uploadQueueSize);
	}

	/**
	 * 设置回音消除使用的音频路径
	 * @param echoWavePath 音频文件路径
	 */
	public void setEchoWavePath(String echoWavePath) {
		mParams.setEchoWavePath(echoWavePath);
	}
	
	/**
	 * 设置各热词的阈值
	 * @param threshold
	 */
	public void setThreshold(float[] threshold) {
		mParams.setThreshold(threshold);
	}
	
	/**
	 * 设置唤醒词
	 * @param words
	 */
	public void setWords(String[] words) {
		mParams.setWords(words);
	}
	
	/**
	 * 是否使用mock数据
	 * @param useMock
	 */
	public void setUseMock(boolean useMock) {
		mParams.setUseMock(useMock);
	}
	
	/** 如果使用了mock数据需要设置该项*/
	public void setData(byte[] data) {
		mParams.setData(data);
	}
	
	/** 是否模拟发送音频的速度*/
	public void setIsSimulateSpeed(boolean isSimulateSpeed) {
		mParams.setIsSimulateSpeed(isSimulateSpeed);
	}
	
	/**
	 * 是否使用独立线程。
	 *
	 */
	public void setUseIndividualThread(boolean useIndividualThread){
		mConfig.setUseIndividualThread(useIndividualThread);
	}
	
	/** SpeechEngine listener 适配 */
	private class WakeupDnnListenerAdapter implements SpeechListener {
		AILocalWakeupDnnListener listener;

		public WakeupDnnListenerAdapter(AILocalWakeupDnnListener listener) {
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
			// Only JSON results are parsed; other result types are ignored.
			if (results.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
				try {
					JSONObject jsonObj = new JSONObject(results.getResultObject().toString());
					String recordId = jsonObj.optString("recordId");

					//解析dnn唤醒结果
					double wakeupValue = jsonObj.optJSONObject("result").optDouble("confidence");
					String wakeupWord = jsonObj.optJSONObject("result").optString("wakeupWord");

					if (listener != null) {
						listener.onWakeup(recordId, wakeupValue, wakeupWord);
					}
				} catch (JSONException e) {
					// A parse failure is only printed, so no onWakeup is sent for that result.
					e.printStackTrace();
				}
			}
		}

		/**
		 * Speech begin and end events are dropped for DNN wakeup.
		 */
		@Override
		public void onBeginningOfSpeech() {
		}

		@Override
		public void onEndOfSpeech() {
		}

		@Override
		public void onReadyForSpeech() {
			Log.d(TAG, "onReadyForSpeech");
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
				// The engine's recorder-stopped event reaches the caller as onRecorderReleased,
				// and the engine's own onRecorderReleased is ignored.
				listener.onRecorderReleased();
			}
		}

	}
}
