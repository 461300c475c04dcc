/*
 * Wraps a SpeechEngine as a local wakeup engine. Setters collect settings into three objects: an
 * engine config, a local wakeup config and start-time params. init builds the resource file paths
 * from the stored net and res names and creates the engine with them. start, stop and destroy
 * forward to the engine. The bin names, the config side of the sampling rate and the debug secret
 * are read in init, so they must be set before it. Engine callbacks reach the caller's
 * AILocalWakeupListener through an inner adapter that turns JSON results into onWakeup calls.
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
import com.quavador.export.listeners.AILocalWakeupListener;
import com.quavador.localservice.LocalWakeupConfig;
import com.quavador.param.LocalWakeupParams;
import com.quavador.speech.SpeechEngine;
import com.quavador.speech.SpeechListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地唤醒接口。
 * 
 */
public class AILocalWakeupEngine {
	static final String TAG = AILocalWakeupEngine.class.getName();

	// 配置参数
	AIEngineConfig mConfig;
	/**
	 * Holds the net and res bin paths, the result mode and the sampling rate. init attaches it to
	 * mConfig before the engine is created.
	 */
	LocalWakeupConfig mLocalConfig;
	/**
	 * Session settings object handed to the engine on every start call.
	 */
	LocalWakeupParams mParams;

	SpeechEngine mEngine;

	/**
	 * Bare file names. init prefixes each with the app resource directory and also lists them as
	 * asset names. destroy clears them.
	 */
	String mNetBinName;
	String mResBinName;

	/**
	 * Read only inside init, so setDBable takes effect only when called before init.
	 */
	String debugSecret;

	/**
	 * Private, so instances come only from the two factory methods. Each instance gets its own
	 * configs, params and SpeechEngine.
	 */
	private AILocalWakeupEngine() {
		mConfig = new AIEngineConfig(null, false);
		mConfig.setTag("localWakeup");

		mLocalConfig = new LocalWakeupConfig();
		mParams = new LocalWakeupParams();
		mEngine = new SpeechEngine();

	}

	/**
	 * Despite its name, this builds a new instance on every call, just as createInstance does.
	 */
	@Deprecated
	public static AILocalWakeupEngine getInstance() {
		return new AILocalWakeupEngine();
	}

	/**
	 * 创建一个唤醒engine
	 * 
	 * @return AILocalWakeupEngine
	 */
	public static AILocalWakeupEngine createInstance() {
		return new AILocalWakeupEngine();
	}

	/**
	 * 初始化唤醒engine
	 * 
	 * @param context
	 *            上下文
	 * @param listener
	 *            引擎状态监听器
	 * @param appKey
	 *            appKey, 请从 www.dui.ai 网站注册获取。
	 * @param secretKey
	 *            secretKey, 请从 www.dui.ai 网站注册获取。
	 */
	public void init(Context context, AILocalWakeupListener listener, String appKey, String secretKey) {
		mConfig.setContext(context);
		mConfig.setAppKey(appKey);
		mConfig.setSecretKey(secretKey);
		// The secret is copied at this point, so a later setDBable does not reach this config.
		mConfig.setDBable(debugSecret);
		// getAssetsResNames reads mNetBinName and mResBinName, so setNetBin and setResBin must be
		// called first.
		mConfig.setAssetsResNames(getAssetsResNames());
		// Replaces the bare name stored by setNetBin with a full path. For example, name n under
		// resource directory D becomes D + File.separator + n. The res path on the next line is
		// built the same way.
		mLocalConfig.setNetBinPath(Util.getResourceDir(context) + File.separator + mNetBinName);
		mLocalConfig.setResBinPath(Util.getResourceDir(context) + File.separator + mResBinName);

		mConfig.setLocalConfig(mLocalConfig);
		// The caller's listener is wrapped so every engine callback passes through
		// LocalWakeupListenerAdapter. mConfig, now carrying mLocalConfig, is handed to the engine
		// here.
		mEngine.createEngine(new LocalWakeupListenerAdapter(listener), mConfig);
		// The recorder interval is set on the params after the engine is created, and it is sent
		// along with the params at the next start.
		mParams.setIntervalTime(AIAudioRecorder.INTERVAL_HIGH);
	}

	/**
	 * 引擎状态监听器。
	 *
	 * @param listener
	 */
	public void setListener(AILocalWakeupListener listener) {
		// Wraps the new listener in a fresh adapter. A null listener is accepted, and the adapter
		// then drops every callback.
		mEngine.setListener(new LocalWakeupListenerAdapter(listener));
	}


	/**
	 * 开始唤醒
	 */
	public void start() {
		if (null != mEngine) {
			// The same mParams object is passed on every start, so param setters called between
			// sessions change what the next start receives.
			mEngine.start(mParams);
		}
	}

	/**
	 * 结束唤醒
	 */
	public void stop() {
		if (null != mEngine) {
			// Ending wakeup is done through the engine's cancel, not a stop call.
			mEngine.cancel();
		}
	}

	/**
	 * 销毁引擎
	 */
	public void destroy() {
		if (null != mEngine) {
			mEngine.release();
		}
		// The names are cleared, so setNetBin and setResBin must be called again before another
		// init.
		mNetBinName = null;
		mResBinName = null;
	}

	/*============================ 引擎config参数设置 ===================================*/

	/**
	 * configure资源文件名。通过DDS网站配置生成sdk包时，sdk包中会带一个luaScript+appkey.zip的压缩包。
	 * 
	 * @param resName
	 *            压缩文件。
	 */
	public void setLuaResName(String resName) {
		mConfig.setLuaResName(resName);
	}

	private String[] getAssetsResNames() {
		// A missing name is only logged. The array is still built with both entries, in
		// net-then-res order, and may then contain null or empty names.
		if (TextUtils.isEmpty(mNetBinName) || TextUtils.isEmpty(mResBinName)) {
			Log.e("QuavaDor Error", "res/net file name not set!");
		}

		List<String> res = new ArrayList<String>();
		res.add(mNetBinName);
		res.add(mResBinName);

		return res.toArray(new String[] {});
	}

	/**
	 * 设置本地识别语法网络名。
	 * 
	 * @param netBinName
	 *            net名
	 */
	public void setNetBin(String netBinName) {
		mNetBinName = netBinName;
		// The bare name is stored as the path for now. init later overwrites it with the path
		// under the resource directory.
		mLocalConfig.setNetBinPath(netBinName);
	}

	/**
	 * 设置唤醒词资源名。
	 * 
	 * @param resBinName
	 *            res名
	 */
	public void setResBin(String resBinName) {
		mResBinName = resBinName;
		mLocalConfig.setResBinPath(resBinName);
	}

	/**
	 * 设置唤醒成功时，是否自动停止录音。
	 * 
	 * @param isStop
	 *            boolean
	 */
	public void setStopOnWakeupSuccess(boolean isStop) {
		mParams.setAutoStopRecorder(isStop);
	}

	/**
	 * 设置唤醒词返回结果类型。
	 *            1:返回所有唤醒词最高分。
	 *            2:返回所有唤醒词。
	 */
	public void setWakeupRetMode(int mode) {
		// Stored on the local config, which reaches the engine only when init calls createEngine.
		mLocalConfig.setWakeUpRetMode(mode);
	}

	/**
	 * 设置采样率。
	 * 
	 * @param mode
	 *            采样率
	 */
	public void setSampleRate(AISampleRate mode) {
		// The rate is written both to the config passed to createEngine in init and to the params
		// passed at each start.
		mLocalConfig.setSampleRate(mode);
		mParams.setSampleRate(mode);
	}

	/**
	 * 设置识别过程允许的最大语音时长，单位是s。
	 * 
	 * @param time
	 *            以秒为单位
	 */
	public void setMaxSpeechTimeS(int time) {
		mParams.setMaxSpeechTimeS(time);
	}

	/**
	 * 设置录音数据保存路径。注意：只在使用内部录音时有效。
	 * 
	 * @param path
	 *            SDCard上的路径
	 */
	public void setSaveAudioPath(String path) {
	}

	/**
	 * 设置临时文件夹路径。保存音频和用户本地配置文件。
	 * 
	 * @param path
	 *            文件路径
	 */
	public void setTmpDir(String path) {
		mConfig.setTmpDir(path);
	}

	/**
	 * 设置临时文件夹最大尺寸。
	 * 
	 * @param size
	 *            最大尺寸
	 */
	public void setTmpDirMaxSize(int size) {
		mConfig.setTmpDirMaxSize(size);
	}

	/**
	 * 设置数据收集开关。
	 * 
	 * @param enable
	 *            开关
	 */
	public void setUploadEnable(boolean enable) {
		mConfig.setUploadEnable(enable);
	}

	/**
	 * 设置数据传输服务器。
	 * 
	 * @param server
	 *            服务器地址。
	 */
	public void setUploadServer(String server) {
		mConfig.setUploadServer(server);
	}
	
	/**
	 * 设置上传语音文件的间隔时间。
	 *
	 * @param interval
	 *            上传时间间隔
	 */
	public void setUploadInterval(int interval) {
		mConfig.setUploadInterval(interval);
	}

	public void setUploadQueueSize(int size) {
		mConfig.setUploadQueueSize(size);
	}

	/**
	 * 设置是否存储识别结果到log文件
	 */
	public void setDBable(String secret) {
		debugSecret = secret;
	}

	/*============================ 识别参数设置 ===================================*/

	/**
	 * 设置userId
	 * 
	 * @param userId
	 */
	public void setUserId(String userId) {
		mParams.setUserId(userId);
	}

	/**
	 * 设置唯一辨识id
	 *
	 */
	public void setDeviceId(String deviceId) {
		mParams.setDeviceId(deviceId);
	}

	/**
	 * 设置音量回调开关
	 * 
	 * @param enable
	 *            开关
	 */
	@Deprecated
	public void setVolEnable(boolean enable) {
		mParams.setVolEnable(enable);
	}

	/**
	 * 设置是否启用模拟音频 启用后接口不再从麦克风拾取音频，而是从文件中读取出音频“虚拟”成麦克风声音一样，供唤醒使用。
	 * 否则用真实麦克风的声音。请配合setData接口使用。
	 *
	 * @param useMock
	 */

	public void setUseMock(boolean useMock){
		mParams.setUseMock(useMock);
	}

	/**
	 * 设置模拟音频 请配合setUseMock接口使用。需要设置一个音频的二进制流，传入byte[]数组。
	 *
	 * @param data
	 */

	public void setData(byte[] data){
		mParams.setData(data);
	}

	/**
	 * 喂入识别音频
	 *
	 * @param feedData
	 */
	public void feedData(byte[] feedData) {
		if (null != mEngine) {
			mEngine.feed(feedData);
		}
	}

	/**
	 * 设置是否使用外部录音机 true:使用外部录音机，需要自行传录音
	 *
	 * @param Enable
	 */
	public void setUseCustomFeed(boolean Enable){
		mParams.setUseCustomFeed(Enable);
	}

	/**
	 * 设置是否模拟喂数据
	 *
	 * @param isSimulateSpeed
	 */
	public void setIsSimulateSpeed(boolean isSimulateSpeed){

		mParams.setIsSimulateSpeed(isSimulateSpeed);
	}

	/**
	 * 设置SDK回音录音路径(哪些音频被进行了录音操作)
	 * 必须指定到文件名
	 *
	 * @param echoWavePath
	 */
	public void setEchoWavePath(String echoWavePath){
		mParams.setEchoWavePath(echoWavePath);
	}

	/**
	 * 设置是否启用独立采集线程
	 * @param enable 是否独立
	 */
	public void setUseIndividualThread(boolean enable){
		mConfig.setUseIndividualThread(enable);
	}

	/**
	 * Bridges SpeechListener callbacks to the caller's AILocalWakeupListener and checks for a null
	 * listener before each forward.
	 */
	private class LocalWakeupListenerAdapter implements SpeechListener {

		AILocalWakeupListener listener;

		public LocalWakeupListenerAdapter(AILocalWakeupListener listener) {
			this.listener = listener;
		}

		@Override
		public void onError(AIError error) {
			if (null != listener) {
				listener.onError(error);
			}
		}

		@Override
		public void onInit(int status) {
			if (null != listener) {
				listener.onInit(status);
			}

		}

		@Override
		public void onResults(AIResult result) {

			// Only JSON-typed results are reported. Results of any other type are ignored without
			// a callback.
			if (result.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
				try {
					// Parses the result object's text. For example,
					// {"recordId":"r1","result":{"wakeupValue":1,"wakeupWord":"w"}} leads to
					// onWakeup("r1", 1, "w", isLast). The opt getters give an empty string or 0
					// for absent fields.
					JSONObject json = new JSONObject(result.getResultObject().toString());
					String recordId = json.optString("recordId");
					int wakeupValue = json.optJSONObject("result").optInt("wakeupValue");
					String wakeupWord = json.optJSONObject("result").optString("wakeupWord");
					if (null != listener) {
						listener.onWakeup(recordId, wakeupValue, wakeupWord, result.isLast());
					}
				} catch (JSONException e) {
					// When the text is not valid JSON, the stack trace is printed and onWakeup is
					// not called.
					e.printStackTrace();
				}
				
			}

		}

		@Override
		public void onBeginningOfSpeech() {
			if (null != listener) {
				listener.onBeginningOfSpeech();
			}

		}

		@Override
		public void onEndOfSpeech() {
			if (null != listener) {
				listener.onEndOfSpeech();
			}

		}

		@Override
		public void onReadyForSpeech() {
			if (null != listener) {
				listener.onReadyForSpeech();
			}

		}

		@Override
		public void onRmsChanged(float rmsdB) {
			if (null != listener) {
				listener.onRmsChanged(rmsdB);
			}

		}

		@Override
		public void onBufferReceived(byte[] buffer) {
			if (null != listener) {
				listener.onBufferReceived(buffer);
			}

		}

		/**
		 * The engine's recorder-stopped callback is reported to the listener through its
		 * onRecorderReleased method.
		 */
		@Override
		public void onRecorderStopped() {
			if (null != listener) {
				listener.onRecorderReleased();
			}

		}

		/**
		 * Engine events and the engine's own recorder-released callback are not forwarded to the
		 * listener.
		 */
		@Override
		public void onEvent(int type, Map params) {
		}

		@Override
		public void onRecorderReleased() {
		}

	}
}
