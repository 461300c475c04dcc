/*
 * Combines local and cloud speech recognition behind a single speech engine. Setters fill a local
 * and a cloud engine config, a local and a cloud param object, and result-selection settings held
 * directly on the engine. init builds the local resource paths and creates the engine with both
 * configs, and start hands both param objects to it. Results and errors come back through an inner
 * adapter to the caller's AIASRListener. A busy flag is raised by start and cleared by cancel,
 * destroy, an error or a final result, and isBusy reports it.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.audio.AIAudioRecorder;
import com.quavador.IMergeRule;
import com.quavador.common.Log;
import com.quavador.common.Util;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.localservice.LocalASRConfig;
import com.quavador.param.CloudDialogParams;
import com.quavador.param.LocalASRParams;
import com.quavador.speech.QuavaDorEngine;
import com.quavador.speech.SpeechListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 本地&云端混合识别接口。
 * 
 */
public class AIMixASREngine {
	public static final String TAG = AIMixASREngine.class.getName();

	/**
	 * True from start until cancel, destroy, onError or a result marked last. stopRecording leaves
	 * it set.
	 */
	boolean mInUse;
	// 配置参数
	AIEngineConfig mLocalConfig;
	AIEngineConfig mCloudConfig;
	/**
	 * Both param objects are handed to the engine on every start, and several setters write the
	 * same value to both.
	 */
	CloudDialogParams mCloudParam;
	LocalASRParams mLocalParam;
	QuavaDorEngine mEngine;

	/**
	 * Bare file names for the grammar net, the command net and the resource bin. init joins each
	 * non-empty one to the resource directory.
	 */
	String mNetBinName;
	String mCmdNetBinName;
	String mResBinName;

	/**
	 * When set, the matching net file is left out of the asset name list built in
	 * getAssetsResNames.
	 */
	boolean mNetSkipCopy;
	boolean mCmdNetSkipCopy;

	String debugSecret;

	/**
	 * Both configs are created with the same arguments. They diverge only through the setters and
	 * init.
	 */
	private AIMixASREngine() {
		mLocalConfig = new AIEngineConfig(null, true);

		mCloudConfig = new AIEngineConfig(null, true);

		mCloudParam = new CloudDialogParams();
		mLocalParam = new LocalASRParams();
		mEngine = new QuavaDorEngine();
	}

	/**
	 * Returns a new instance on each call, just as createInstance does.
	 */
	@Deprecated
	public static AIMixASREngine getInstance() {
		return new AIMixASREngine();
	}

	/**
	 * 创建一个混合识别engine
	 * 
	 * @return AIMixASREngine
	 */
	public static AIMixASREngine createInstance() {
		return new AIMixASREngine();
	}

	/**
	 * 初始化混合识别engine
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
	public void init(Context context, AIASRListener listener, String appKey, String secretKey) {
		mCloudConfig.setContext(context);
		mCloudConfig.setAppKey(appKey);
		mCloudConfig.setSecretKey(secretKey);
		// The debug secret is copied into both configs here, so setDBable counts only when called
		// before init.
		mCloudConfig.setDBable(debugSecret);
		// A server given through setServer before init is kept. Otherwise a default
		// comma-separated server list is filled in.
		if (TextUtils.isEmpty(mCloudConfig.getServer())) {
			mCloudConfig.setServer("ws://s.api.quavador.com:1028,ws://s.api.quavador.com:80");
		}

		mLocalConfig.setContext(context);
		mLocalConfig.setAppKey(appKey);
		mLocalConfig.setSecretKey(secretKey);
		mLocalConfig.setDBable(debugSecret);
		// This array is null when the net or res name is missing; see getAssetsResNames.
		mLocalConfig.setAssetsResNames(getAssetsResNames());

		LocalASRConfig localConfig = new LocalASRConfig();
		// The command net path is set only together with a grammar net path. With no grammar net
		// name, both paths are skipped.
		if (!TextUtils.isEmpty(mNetBinName)) {

			localConfig.setNetBinPath(Util.getResourceDir(context) + File.separator + mNetBinName);

			if (!TextUtils.isEmpty(mCmdNetBinName)) {
				localConfig.setCmdNetBinPath(Util.getResourceDir(context) + File.separator + mCmdNetBinName);
			}
		}
		// The res path is built whether or not a net name was given.
		localConfig.setResBinPath(Util.getResourceDir(context) + File.separator + mResBinName);

		mLocalConfig.setLocalConfig(localConfig);

		// Wrapping the listener lets the adapter update mInUse before each error or final result
		// reaches the caller.
		mEngine.createEngine(new MixASRListenerAdapter(listener), mLocalConfig, mCloudConfig);
		// Only the local params receive the recorder interval; the cloud params are left
		// unchanged.
		mLocalParam.setIntervalTime(AIAudioRecorder.INTERVAL_HIGH);
	}

	/**
	 * 设置监听器。
	 *
	 * @param listener
	 */
	public void setListener(AIASRListener listener) {
		mEngine.setListener(new MixASRListenerAdapter(listener));
	}

	/**
	 * 开始识别
	 */
	public void start() {
		// The flag is raised before the engine call and stays up until one of the clearing events.
		mInUse = true;
		if (null != mEngine) {
			mEngine.start(mLocalParam, mCloudParam);
		}
	}
	
	/**
	 * 喂入识别音频
	 */
	public void feedData(byte[] feedData) {
		if (null != mEngine) {
			mEngine.feed(feedData);
		}
	}

	/**
	 * 停止识别,音频采集，等待服务端识别完成。通常情况下，使用VAD则无需调用此方法
	 */
	public void stopRecording() {
		if (null != mEngine) {
			// This ends audio capture only. mInUse stays true until a result marked last or an
			// error clears it.
			mEngine.stop();
		}
	}

	/**
	 * 取消识别。
	 */
	public void cancel() {
		// The flag is dropped before the engine cancel, so isBusy reads false at once.
		mInUse = false;
		if (null != mEngine) {
			mEngine.cancel();
		}
	}

	/**
	 * 销毁引擎。
	 */
	public void destroy() {
		mInUse = false;
		if (null != mEngine) {
			mEngine.release();
		}
		// Names and skip flags are reset, so the bin setters must be called again before a new
		// init.
		mNetBinName = null;
		mCmdNetBinName = null;
		mResBinName = null;
		mNetSkipCopy = false;
		mCmdNetSkipCopy = false;
	}

	/*============================ 引擎config参数设置 ===================================*/

	/**
	 * configure资源文件名。通过DDS网站配置生成sdk包时，sdk包中会带一个luaScript+appkey.zip的压缩包。
	 *
	 * @param resName
	 *            压缩文件。
	 */
	public void setLuaResName(String resName) {
		// Set on both configs so the local and cloud sides are given the same script package name.
		mCloudConfig.setLuaResName(resName);
		mLocalConfig.setLuaResName(resName);
	}

	/**
	 * Builds the local asset list. It returns null when the net or res name is empty. Otherwise
	 * the order is: grammar net unless skip-copied, then command net if set and not skip-copied,
	 * then res. For example, net a.bin skipped, cmd c.bin kept and res r.bin gives [c.bin, r.bin].
	 * With neither skip flag set, the result is [a.bin, c.bin, r.bin].
	 */
	private String[] getAssetsResNames() {

		List<String> res = new ArrayList<String>();
		if (TextUtils.isEmpty(mNetBinName) || TextUtils.isEmpty(mResBinName)) {
			Log.e("QuavaDor Error", "asr res/net bin file name not set!");
			return null;
		}

		// With mNetSkipCopy set, the grammar net is left out, but a command net can still be
		// listed.
		if (mNetSkipCopy || TextUtils.isEmpty(mNetBinName)) {
			if (!mCmdNetSkipCopy && !TextUtils.isEmpty(mCmdNetBinName)) {
				res.add(mCmdNetBinName);
			}
		} else {
			res.add(mNetBinName);
			if (!mCmdNetSkipCopy && !TextUtils.isEmpty(mCmdNetBinName)) {
				res.add(mCmdNetBinName);
			}
		}

		// The res name is always added, and always last.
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
		// skipCopy defaults to false, so the grammar net file is included in the asset list.
		setNetBin(netBinName, false);
	}

	/**
	 * 设置本地识别语法网络名。
	 *
	 * @param netBinName
	 *            net名
	 * @param skipCopy
	 *            设为true跳过复制该文件。
	 */
	public void setNetBin(String netBinName, boolean skipCopy) {
		// Only stored here. init is where the name and flag are read.
		mNetBinName = netBinName;
		mNetSkipCopy = skipCopy;
	}

	/**
	 * 设置本地识别命令词网络名。
	 *
	 * @param cmdNetBinName
	 *            net名
	 */
	public void setCmdNetBin(String cmdNetBinName) {
		// skipCopy defaults to false, so the command net file is included in the asset list when a
		// grammar net is also set.
		setCmdNetBin(cmdNetBinName, false);
	}

	/**
	 * 设置本地识别命令词网络名。
	 *
	 * @param cmdNetBinName
	 *            net名
	 * @param skipCopy
	 *            设为true跳过复制该文件。
	 */
	public void setCmdNetBin(String cmdNetBinName, boolean skipCopy) {
		mCmdNetBinName = cmdNetBinName;
		mCmdNetSkipCopy = skipCopy;
	}

	/**
	 * 设置识别资源名。
	 * 
	 * @param resbinName
	 *            资源名
	 */
	public void setResBin(String resbinName) {
		mResBinName = resbinName;
	}

	/**
	 * 设置是否启用云端识别。
	 * 
	 * @param isUseCloud
	 */
	public void setUseCloud(boolean isUseCloud) {
		// Stored on the engine itself rather than in a config or param object.
		mEngine.setUseCloud(isUseCloud);
	}

	/**
	 * 设置对接服务器与app的连接超时时间。
	 * 
	 * @param time
	 */
	public void setServerConnectTimeout(int time) {
		// The connect timeout, server list, default IPs and transfer timeout all go to the cloud
		// config only, which the engine receives in init.
		mCloudConfig.setConnectTimeout(time);
	}

	/**
	 * 设置对接服务器的地址。
	 * 
	 * @param server
	 *            地址或以半角逗号分隔列表
	 */
	public void setServer(String server) {
		mCloudConfig.setServer(server);
	}

	/**
	 * 设置对接的默认ServerIp列表，防止DNS异常的时候sdk无法域名寻址，
	 * 
	 * @param defaultIp
	 *            String[][]的数组，第一维为host，第二维为所有的ip
	 */

	public void setDefaultIp(String[][] defaultIp) {
		mCloudConfig.setDefaultIp(defaultIp);
	}

	/**
	 * 设置对接服务器连接成功后，socket通信超时时间。
	 * 
	 * @param time
	 *            超时时间
	 */
	public void setHttpTransferTimeout(int time) {
		mCloudConfig.setServerTimeout(time);
	}

	/**
	 * 设置等待云端结果超时时间。
	 * 
	 * @param time
	 *            超时时间
	 */
	public void setWaitCloudTimeout(long time) {
		// Held by the engine directly, as are the thresholds, domain lists, merge rule and
		// preference flags set further down.
		mEngine.setWaitCloudTimout(time);
	}

	/**
	 * 设置是否存储识别结果到log文件
	 */
	public void setDBable(String secret) {
		debugSecret = secret;
	}

	/*============================ 识别参数设置 ===================================*/
	/**
	 * 设置领域名
	 *
	 * @param domain
	 *            领域名
	 */
	public void setDomain(String domain) {
		mCloudParam.setDomain(domain);
	}

	/**
	 * 设置对话领域类型。
	 * 
	 * @param dlgDomain
	 */
	public void setDlgDomain(String dlgDomain) {
		mCloudParam.setDlgDomain(dlgDomain);
	}

	/**
	 * 设置识别返回结果个数
	 * 
	 * @param nBest
	 */
	public void setNBest(int nBest) {
		// The same count is written to both the local and the cloud params.
		mLocalParam.setNBest(nBest);
		mCloudParam.setNbest(nBest);
	}
	
	/**
	 * 设置本地、云端结果选取分差阈值
	 *             
	 * @param athThreshold
	 *            
	 */
	public void setAthThreshold(float athThreshold) {
		mEngine.setAthThreshold(athThreshold);
	}
	
	/**
	 * 设置本地、云端结果选取分数下限阈值
	 *               
	 * @param lthThreshold
	 *            
	 */
	public void setLthThreshold(float lthThreshold) {
		mEngine.setLthThreshold(lthThreshold);
	}
	
	/**
	 * 设置结果选取是否依赖本地置信度
	 * 
	 * @param isRelyOnLocalConf
	 */
	public void setIsRelyOnLocalConf(boolean isRelyOnLocalConf) {
		mEngine.setIsRelyOnLocalConf(isRelyOnLocalConf);
	}
	
	/**
	 * 结果选取策略偏好云端结果
	 * 
	 * @param isPreferCloud
	 */
	public void setIsPreferCloud(boolean isPreferCloud) {
		mEngine.setIsPreferCloud(isPreferCloud);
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
	 * 设置userId
	 * 
	 * @param userId
	 */
	public void setUserId(String userId) {
		mLocalParam.setUserId(userId);
		// The user id is written to both param objects, as setDeviceId does below.
		mCloudParam.setUserId(userId);
	}

	/**
	 * 设置流式返回开关。
	 *
	 * @param rtmode
	 */
	public void setRTMode(int rtmode) {
		// Affects only the cloud params.
		mCloudParam.setRTMode(rtmode);
	}

	/**
	 * 设置Vad开关。
	 * 
	 * @param isUseVad
	 */
	public void setVadEnable(boolean isUseVad) {
		// Local VAD is set on both the local config and the local params. setCloudVadEnable does
		// the same for the cloud pair.
		mLocalConfig.setVadEnable(isUseVad);
		mLocalParam.setVadEnable(isUseVad);
	}

	/**
	 * 设置云端VAD开关。
	 * 
	 * @param isUseVad
	 */
	public void setCloudVadEnable(boolean isUseVad) {
		mCloudConfig.setVadEnable(isUseVad);
		mCloudParam.setVadEnable(isUseVad);
	}

	/**
	 * 设置音量回调开关。
	 *
	 * @param enable
	 *            开关
	 */
	@Deprecated
	public void setVolEnable(boolean enable) {
		mLocalParam.setVolEnable(enable);
	}
	
	/**
	 * 设置静音超时时间，超过该时间识别自动结束。
	 * 
	 * @param valideTime
	 *            超时时间
	 */
	public void setNoSpeechTimeOut(int valideTime) {
		// The no-speech timeout and the maximum speech time are stored only on the local params.
		mLocalParam.setNoSpeechTimeout(valideTime);
	}

	/**
	 * 设置识别过程允许的最大语音时长，单位是s。
	 * 
	 * @param time
	 *            以秒为单位
	 */
	public void setMaxSpeechTimeS(int time) {
		mLocalParam.setMaxSpeechTimeS(time);
	}

	/**
	 * 设置采样率。
	 * 
	 * @param mode
	 *            采样率
	 */
	public void setSampleRate(AISampleRate mode) {
		// Only the local VAD config and the local params receive the rate; the cloud objects are
		// not touched.
		mLocalConfig.getVadConfig().setSampleRate(mode);
		mLocalParam.setSampleRate(mode);
	}

	/**
	 * 设置离线识别生效词条的配置文件
	 * 
	 * @param resname
	 */
	public void setRes(String resname) {
		mLocalParam.setRes(resname);
		// The same resource name goes to both param objects.
		mCloudParam.setRes(resname);
	}
	
	/**
	 * 是否使用xbnf
	 * 
	 * @param useXbnfRec
	 */
	public void setUseXbnfRec(boolean useXbnfRec) {
		mLocalParam.setUseXbnfRec(useXbnfRec);
	}

	/**
	 * 设置Vad资源名
	 * 
	 * @param vadres
	 *            资源名
	 */
	public void setVadResource(String vadres) {
		// The VAD resource, and the pause time below, go to both configs, which init hands to the
		// engine.
		mLocalConfig.setVadResource(vadres);
		mCloudConfig.setVadResource(vadres);
	}

	/**
	 * 设置识别结束的静音间隔时间
	 * 
	 * @param pauseTime
	 *            静音间隔时间
	 */
	public void setPauseTime(int pauseTime) {
		mLocalConfig.setPauseTime(pauseTime);
		mCloudConfig.setPauseTime(pauseTime);
	}

	/**
	 * 设置是否返回conf置信度分数
	 *
	 * @param enable
	 * 
	 */
	public void setUseConf(boolean enable) {
		mLocalParam.setUseConf(enable);
	}

	/**
	 * 设置是否启用模拟音频 启用后接口不再从麦克风拾取音频，而是从文件中读取出音频“虚拟”成麦克风声音一样，供识别使用。
	 * 否则用真实麦克风的声音。请配合setData接口使用。
	 * 
	 * @param useMock
	 */

	public void setUseMock(boolean useMock) {
		mLocalParam.setUseMock(useMock);
	}

	/**
	 * 设置SDK回音录音路径(哪些音频被进行了录音操作)
	 * 必须指定到文件名
	 *
	 * @param echoWavePath
	 */
	public void setEchoWavePath(String echoWavePath){
		mLocalParam.setEchoWavePath(echoWavePath);
	}

	/**
	 * 设置模拟音频 请配合setUseMock接口使用。需要设置一个音频的二进制流，传入byte[]数组。
	 * 
	 * @param data
	 */

	public void setData(byte[] data) {
		mLocalParam.setData(data);
	}

	/**
	 * 设置是否模拟喂数据
	 * 
	 * @param isSimulateSpeed
	 */
	public void setIsSimulateSpeed(boolean isSimulateSpeed) {

		mLocalParam.setIsSimulateSpeed(isSimulateSpeed);
	}

	/**
	 * 设置临时文件夹路径。保存音频和用户本地配置文件。
	 *
	 * @param path
	 *            文件路径
	 */
	public void setTmpDir(String path) {
		// Temp directory, size limit and upload settings are mirrored into both configs so each
		// side uses the same values.
		mLocalConfig.setTmpDir(path);
		mCloudConfig.setTmpDir(path);
	}

	/**
	 * 设置临时文件夹最大尺寸。
	 *
	 * @param size
	 *            最大尺寸
	 */
	public void setTmpDirMaxSize(int size) {
		mLocalConfig.setTmpDirMaxSize(size);
		mCloudConfig.setTmpDirMaxSize(size);
	}

	/**
	 * 设置数据收集开关。
	 *
	 * @param enable
	 *            开关
	 */
	public void setUploadEnable(boolean enable) {
		mLocalConfig.setUploadEnable(enable);
		mCloudConfig.setUploadEnable(enable);
	}

	/**
	 * 设置数据传输服务器。
	 *
	 * @param server
	 *            服务器地址。
	 */
	public void setUploadServer(String server) {
		mLocalConfig.setUploadServer(server);
		mCloudConfig.setUploadServer(server);
	}
	
	/**
	 * 设置上传语音文件的间隔时间。
	 *
	 * @param interval
	 *            上传时间间隔
	 */
	public void setUploadInterval(int interval) {
		mLocalConfig.setUploadInterval(interval);
		mCloudConfig.setUploadInterval(interval);
	}
	
	/**
	 * 设置网络状态。
	 *
	 * @param netState
	 *            网络类型
	 */
	public void setNetWorkState(String netState) {
		if (null != mEngine) {
            // Forwarded to the engine at once, not stored in a config.
            mEngine.setNetworkState(netState);
        }
	}

	/**
	 * 设置是否启用独立采集线程
	 * @param enable 是否独立
	 */
	public void setUseIndividualThread(boolean enable){
		// Only the local config receives this flag.
		mLocalConfig.setUseIndividualThread(enable);
	}

	/**
	 * 获取一些相关信息。
	 * 
	 * @param key int 参数key
     * @return 信息
     */
	public String getInfo(int key) {
		// The key is passed through unchanged, and the engine produces the returned text.
		return mEngine.getInfo(key);
	}

	/**
	 * 设置是否使用外部录音机 true:使用外部录音机，需要自行传录音
	 * 
	 * @param Enable
	 */
	public void setUseCustomFeed(boolean Enable) {
		// Stored on the local params only, like the mock audio and simulated-speed settings.
		mLocalParam.setUseCustomFeed(Enable);
	}

	/**
	 * 自定义多路识别选取策略规则，详情参照{@link IMergeRule}
	 *
	 * @param mergeRule
	 */
	public void setMergeRule(IMergeRule mergeRule) {
		mEngine.setMergeRule(mergeRule);
	}

	/**
	 * 设置contextId。
	 * 
	 * @param contextId
	 */
	public void setContextId(String contextId) {
		// The context id and grammar id go to the local params only.
		mLocalParam.setContextId(contextId);
	}

	/**
	 * 设置grammarId。
	 * 
	 * @param grammarId
	 */
	public void setGrammarId(String grammarId) {
		mLocalParam.setGrammarId(grammarId);
	}

	/**
	 * 预留参数，用于区分终端用户。
	 * 
	 * @param deviceId
	 */
	public void setDeviceId(String deviceId) {
		mLocalParam.setDeviceId(deviceId);
		mCloudParam.setDeviceId(deviceId);
	}

	/**
	 * 设置拼音支持参数
	 * 
	 * @param enable
	 */
	public void setUsePinyin(boolean enable) {
		mLocalParam.setUsePinYin(enable);
	}

	/**
	 * 设置是否使用最大识别时长控制
	 *
	 * @param useForceout
	 */
	public void setUseForceout(boolean useForceout) {
		mLocalParam.setUseForceout(useForceout);
	}

	/**
	 * 设置本地擅长的的领域
	 *
	 * @param localBetterDomains
	 */
	public void setLocalBetterDomains(String[] localBetterDomains) {
		mEngine.setLocalBetterDomains(localBetterDomains);
	}

	/**
	 * 设置云端不擅长的的领域
	 *
	 * @param cloudNotGoodAtDomains
	 */
	public void setCloudNotGoodAtDomains(String[] cloudNotGoodAtDomains) {
		mEngine.setCloudNotGoodAtDomains(cloudNotGoodAtDomains);
	}

	/**
	 * 设置云端域名到本地域名的映射关系
	 *
	 * @param cloudDomain
	 */
	public void putCloudLocalDomainMap(String cloudDomain, String localDomain) {
		mEngine.putCloudLocalDomainMap(cloudDomain, localDomain);
	}

	/**
	 * 是否正在识别；出错、收到最后结果、取消或销毁后复位
	 *
	 * @return 是否正在识别
	 */
	public boolean isBusy() {
		// Reads mInUse only and does not query the engine.
		return mInUse;
	}

	/**
	 * 设置云端识别版本号
	 *
	 * @param version
	 */
	public void setVersion(String version){
		mCloudParam.setVersion(version);
	}

	/**
	 * Forwards engine callbacks to the caller's AIASRListener. On errors and on final results it
	 * clears mInUse first, so isBusy is already false inside those callbacks.
	 */
	private class MixASRListenerAdapter implements SpeechListener {
		AIASRListener listener;

		public MixASRListenerAdapter(AIASRListener listener) {
			this.listener = listener;
		}

		@Override
		public void onError(AIError error) {
			// Cleared before forwarding, so a listener that calls start again from onError leaves
			// the flag raised by that new start.
			mInUse = false;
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
			// Partial results leave mInUse set; only a result marked last clears it.
			if (result.isLast()) {
				mInUse = false;
			}

			if (null != listener) {
				listener.onResults(result);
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

		@Override
		public void onRecorderStopped() {
			// The engine's recorder-stopped callback is reported through the listener's
			// onRecorderReleased method.
			if (null != listener) {
				listener.onRecorderReleased();
			}
		}

		/**
		 * Engine events and the engine's own recorder-released callback are not passed to the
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
