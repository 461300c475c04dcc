/*
 * Holds engine settings set through plain setters and turns them into one nested JSON object in
 * toJSON, which toString also returns as text. App key, secret key, serial number and lua path are
 * always written at top level. The native, vad, cloud, prof, update and upload sections are added
 * only when their config object is non-null or their flag is true. Setting a LocalConfig makes the
 * config offline, and toJSON then clears cloudEnable so the cloud section is dropped. The
 * constructor sets up the VAD config (when requested), the debug flag and the provision config
 * before any setter runs.
 */
package com.quavador;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.common.JSONUtil;
import com.quavador.common.Log;
import com.quavador.common.Util;
import com.quavador.localservice.LocalConfig;
import com.quavador.vad.AIVadConfig;

import java.io.File;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AIEngineConfig {
	public static final String KEY_APPKEY = "appKey";
	public static final String KEY_SECKEY = "secretKey";
	public static final String KEY_SERIALNUM = "serialNumber";
	public static final String KEY_PROVISION = "provision";
	public static final String KEY_VAD = "vad";
	public static final String KEY_NATIVE = "native";
	public static final String KEY_CLOUD = "cloud";
	public static final String KEY_UPDATE = "update";
	public static final String KEY_UPLOAD = "upload";
	public static final String KEY_LUAPATH = "luaPath";
	public static final String KEY_DNN_ENABLE = "dnnEnable";

	public static final String KEY_UPDATE_ENABLE = "enable";
	public static final String KEY_UPDATE_SERVER = "server";
	public static final String KEY_UPDATE_DIR = "updir";
	public static final String KEY_UPDATE_CORES = "cores";
	public static final String KEY_DEBUG = "prof";
	public static final String KEY_DEBUG_ENABLE = "enable";
	public static final String KEY_DEBUG_LOGFILE = "output";
	public static final String KEY_UPLOAD_TMP_DIR = "tmpdir";
	public static final String KEY_UPLOAD_TMP_DIR_MAX_SIZE = "tmpdirMaxSize";
	public static final String KEY_UPLOAD_ENABLE = "enable";
	public static final String KEY_UPLOAD_SERVER = "server";
	public static final String KEY_UPLOAD_INTERVAL = "interval";
	public static final String KEY_UPLOAD_QUEUE_SIZE = "queueSize";
	public static final String KEY_CLOUD_SERVER = "server";
	public static final String KEY_CLOUD_SERVERTIMEOUT = "serverTimeout";
	public static final String KEY_CLOUD_CONNTIMEOUT = "connectTimeout";
	public static final String KEY_CLOUD_SENDTIMEOUT = "sendTimeout";
	public static final String KEY_CLOUD_RECVTIMEOUT = "recvTimeout";
	public static final String KEY_DEFAULT_IP = "defaultIp";

	/**
	 * This stays null unless setVadConfig accepted a config with a non-empty resource. The VAD
	 * setters guarded by a null check and toJSON both skip it while null.
	 */
	private AIVadConfig vadConfig;
	/**
	 * When non-null, this marks offline mode for isOffline, adds the native section and suppresses
	 * the cloud section in toJSON.
	 */
	private LocalConfig localConfig = null;

	private String appKey = "";
	private String secretKey = "";
	private String serialNum = "";
	private String luaPath = "";
	/**
	 * Returned by getLuaResName and changeable through setLuaResName. It is not part of the JSON.
	 */
	private String luaFileName="aiengine.lub";
	/**
	 * Returned only by getLuaResName4AIEngine, and no setter changes it.
	 */
	private String luaFileNameNew="aiengine_v222.lub";
	private AIProvisionConfig provisionConfig;

	/* Update config */
	private boolean updateEnable = false;
	private String updateServer = "http://update.sdk.example/update";
	private String updateDir = "";
	private org.json.JSONArray updateCores = null;

	/* Upload config */
	private boolean uploadEnable = false;
	/*存储目录*/
	private String tmpDir = "";
	private String uploadServer = "http://log.sdk.example/bus";
	/* tmpDir最大空间*/
	private int tmpDirMaxSize = 100 * 1024 * 1024;//100M
	/**
	 * Written as-is into the upload section, together with queueSize and tmpDirMaxSize (100 * 1024
	 * * 1024 = 104,857,600 bytes).
	 */
	private int uploadInterval = 1000;/* ms */
	private int queueSize = 10;/* upload队列大小 */
	private boolean dnnEnable = false;

	/* Debug config */
	private boolean debugEnable = QuavaDorSDK.LOGFILE_DEBUGABLE;
	private String debugFilepath = "";

	/* Cloud config */
	private boolean cloudEnable = true;
	private String cloudServer = "ws://s.sdk.example:1028,ws://s.sdk.example:80";
	/**
	 * Each row is read as {host, ip}, and cloudJSON uses only elements 0 and 1 of each row.
	 */
	private String defaultIps[][] = null;
	/**
	 * The four timeouts are in seconds. Their getters substitute defaults for values of 0 or
	 * below, but cloudJSON writes the raw fields.
	 */
	private int connectTimeout = 5;//Seconds
	private int serverTimeout = 60;//Seconds
	private int sendTimeout = 20;//Seconds
	private int recvTimeout = 20;//Seconds
	private String tag;
	private boolean useIndividualThread = false;
	Context context;

    public AIEngineConfig(Context pContext, boolean vadEnable) {
    	context = pContext;
    	// With vadEnable false, vadConfig stays null, so getVadEnable returns false and no vad
    	// section is written.
    	if (vadEnable)
        	setVadConfig(new AIVadConfig());
    	// null never matches, so debug output follows QuavaDorSDK.LOGFILE_DEBUGABLE unless
    	// setDBable is called again.
    	setDBable(null);
    	// A provision config is always created here, so setProvisionName always has an object to
    	// forward to.
    	setAIProvisionConfig(new AIProvisionConfig());
    }

    /**
     * Kept by reference as given and returned by getAssetsResMd5sum. It is not written into the
     * JSON.
     */
    Map<String, String> mResMd5Map;
    public void setAssetsResMd5sum(Map<String, String> md5Map) {
    	mResMd5Map = md5Map;
    }
    
    public Map<String, String> getAssetsResMd5sum() {
    	return mResMd5Map;
    }

	private JSONObject debugJSON() {
		JSONObject json = new JSONObject();

		// Every section builder writes booleans as 1 or 0 rather than true or false.
		JSONUtil.putQuietly(json, KEY_DEBUG_ENABLE, debugEnable ? 1 : 0);
		JSONUtil.putQuietly(json, KEY_DEBUG_LOGFILE, debugFilepath);

		return json;
	}

	private JSONObject updateJSON() {
		JSONObject json = new JSONObject();

		JSONUtil.putQuietly(json, KEY_UPDATE_ENABLE, updateEnable ? 1 : 0);
		JSONUtil.putQuietly(json, KEY_UPDATE_SERVER, updateServer);
		JSONUtil.putQuietly(json, KEY_UPDATE_DIR, updateDir);
		JSONUtil.putQuietly(json, KEY_UPDATE_CORES, updateCores);

		return json;
	}

	private JSONObject uploadJSON() {
		JSONObject json = new JSONObject();

		JSONUtil.putQuietly(json, KEY_UPLOAD_ENABLE, uploadEnable ? 1 : 0);
		JSONUtil.putQuietly(json, KEY_UPLOAD_TMP_DIR, tmpDir);
		JSONUtil.putQuietly(json, KEY_UPLOAD_TMP_DIR_MAX_SIZE, tmpDirMaxSize);
		JSONUtil.putQuietly(json, KEY_UPLOAD_SERVER, uploadServer);
		JSONUtil.putQuietly(json, KEY_UPLOAD_INTERVAL, uploadInterval);
		// dnnEnable sits inside the upload section, so it reaches the JSON only when uploadEnable
		// is true.
		JSONUtil.putQuietly(json, KEY_DNN_ENABLE, dnnEnable ? 1 : 0);
		JSONUtil.putQuietly(json, KEY_UPLOAD_QUEUE_SIZE, queueSize);

		return json;
	}

	private JSONObject cloudJSON() {
		JSONObject json = new JSONObject();
		JSONUtil.putQuietly(json, KEY_CLOUD_SERVER, cloudServer);
		// The defaultIp object is added only if at least one row exists. For example,
		// {{"hostA","ipA"}} becomes defaultIp {"hostA":"ipA"}.
		if(defaultIps!=null&&defaultIps.length>0){
			JSONObject defaultIp=new JSONObject();
			for (String[] tmp : defaultIps){
				try {
					defaultIp.put(tmp[0], tmp[1]);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			JSONUtil.putQuietly(json, KEY_DEFAULT_IP, defaultIp);
		}
		// These are raw field values, so setServerTimeout(0) puts 0 in the JSON, even though
		// getServerTimeout would report 60.
		JSONUtil.putQuietly(json, KEY_CLOUD_SERVERTIMEOUT, serverTimeout);
		JSONUtil.putQuietly(json, KEY_CLOUD_CONNTIMEOUT, connectTimeout);
		JSONUtil.putQuietly(json, KEY_CLOUD_SENDTIMEOUT, sendTimeout);
		JSONUtil.putQuietly(json, KEY_CLOUD_RECVTIMEOUT, recvTimeout);
		return json;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();

		JSONUtil.putQuietly(json, KEY_APPKEY, appKey);
		JSONUtil.putQuietly(json, KEY_SECKEY, secretKey);
		JSONUtil.putQuietly(json, KEY_SERIALNUM, serialNum);
		JSONUtil.putQuietly(json, KEY_LUAPATH, luaPath);

		// This changes the field itself, so cloudEnable stays false after toJSON returns, even if
		// setCloudEnable(true) was called earlier.
		if (localConfig != null)
			cloudEnable = false;

		if (localConfig != null)
			JSONUtil.putQuietly(json, KEY_NATIVE, localConfig.toJSON());

		if (vadConfig != null)
			JSONUtil.putQuietly(json, KEY_VAD, vadConfig.toJSON());

		// The cloud section depends only on the flag, which the step above has already cleared in
		// offline mode.
		if (cloudEnable)
			JSONUtil.putQuietly(json, KEY_CLOUD, cloudJSON());

		if (debugEnable)
			JSONUtil.putQuietly(json, KEY_DEBUG, debugJSON());

		// Update
		if (updateEnable)
			JSONUtil.putQuietly(json, KEY_UPDATE, updateJSON());

		if (uploadEnable)
			JSONUtil.putQuietly(json, KEY_UPLOAD, uploadJSON());

		return json;
	}

	@Override
	public String toString() {
		return toJSON().toString();
	}

    public void setContext(Context pContext){
        context  = pContext;
    }
	public Context getContext(){
		return context;
	}

	public void setLuaPath(String path) {
		luaPath = path;
	}

	public void setLuaResName(String luaResName){
		luaFileName=luaResName;
	}

	public String getLuaResName(){
		return luaFileName;
	}
	public String getLuaResName4AIEngine(){
		return luaFileNameNew;
	}

	/**Open DebugLogFile
	 * @ param str : 合作者口令
	 */
	public void setDBable(String str){
		// Only this exact string turns debugging on. With a context, debugFilepath points to
		// aiengine.log in the external cache dir, and file logging starts at VERBOSE into
		// android.log. Without a context, the path is emptied instead.
		if (TextUtils.equals(str,"<DEBUG_PASSPHRASE>")){
			setDebugEnable(true);
			if(context==null) debugFilepath="";
			else{
				debugFilepath = Util.getExternalCacheDir(context) + File.separator + "aiengine.log";
				Log.LOGFILE_DEBUGABLE = true;
				Log.init(android.util.Log.VERBOSE, context, "android.log");
			}
		}else{
			// Any other value, null included, resets the flag to the SDK-wide default and leaves
			// debugFilepath untouched.
			setDebugEnable(QuavaDorSDK.LOGFILE_DEBUGABLE);
		}
	}

	public void setCloudEnable(boolean enable) {
		cloudEnable = enable;
	}

	private void setVadConfig(AIVadConfig config) {
		// A null config, or one with an empty VAD resource, is not stored, so vadConfig keeps its
		// previous value. A non-null rejected config is also marked disabled.
		if(config==null||TextUtils.isEmpty(config.getVadResource())){
			if(config!=null)config.setVadEnable(0);
		}else{
			vadConfig=config;
			vadConfig.setVadEnable(1);
		}
	}

	public AIVadConfig getVadConfig() {
		return vadConfig;
	}

	public void setPauseTime(int pause) {
		if (vadConfig != null)
			vadConfig.setPauseTime(pause);
	}

	public void setVadResource(String resource) {
		if (vadConfig != null)
			vadConfig.setVadResource(resource);
	}

	public void setDebugEnable(boolean enable) {
		debugEnable = enable;
	}
	/**Open DebugLogFile此接口不对外，只用做提供debugfile输出路径。
	 * @ param path : 文件路径
	 * @ see setDBable(String str)
	 */
	void setOutput(String path) {
		debugFilepath = path;
	}

	public void setLocalConfig(LocalConfig config) {
		localConfig = config;
	}

	public LocalConfig getLocalConfig() {
		return localConfig;
	}

	/** 是否是离线识别。
	 */
	public boolean isOffline(){
		return localConfig != null;
	}


	/** 设置连接超时时间
	 *
	 * @param timeout 连接超时时间，默认为5秒
	 */
	public void setConnectTimeout(int timeout){
		connectTimeout = timeout;
	}
	public int getConnectTimeout(){
		// A setting of 0 or a negative value reads back as 5; for example, setConnectTimeout(-1)
		// gives 5 here but -1 in the cloud JSON.
		return (connectTimeout>0) ? connectTimeout : 5/*default is 5s*/;
	}

	/** 设置服务器超时时间
	 *
	 * @param timeout 服务器超时时间，默认为60秒。
	 */
	public void setServerTimeout(int timeout){
		serverTimeout = timeout;
	}
	public int getServerTimeout(){
		return (serverTimeout>0) ? serverTimeout : 60/*default is 60s*/;
	}

	/** 设置发数据超时时间。
	 *
	 * @param timeout 发数据客户端超时时间，默认为20秒。
	 */
	public void setSendTimeout(int timeout){
		sendTimeout = timeout;
	}
	public int getSendTimeout(){
		return (sendTimeout>0) ? sendTimeout : 20/*default is 20s*/;
	}

	/** 设置收结果超时时间。
	 *
	 * @param timeout 设置收结果超时时间。默认20秒。
	 */
	public void setRecvTimeout(int timeout){
		recvTimeout = timeout;
	}
	public int getRecvTimeout(){
		return (recvTimeout>0) ? recvTimeout : 20/*default is 20s*/;
	}

	public boolean isDebug() {
		// This returns false whatever debugEnable holds; the JSON debug section follows
		// debugEnable instead.
		return false;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String key) {
		appKey = key;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String key) {
		secretKey = key;
	}

	/**
     * @param provisionName 配置安全证书名。
     */
	public void setProvisionName(String provisionName) {
		if (provisionConfig != null) {
			// The context passed along is whatever was set last, from the constructor or
			// setContext.
			provisionConfig.setProvisionName(context, provisionName);
		}
	}

	private void setAIProvisionConfig(AIProvisionConfig config) {
		provisionConfig = config;
	}

	public AIProvisionConfig getProvisionConfig() {
		return provisionConfig;
	}

	public String getSerialNum() {
		return serialNum;
	}

	public void setSerialNum(String key) {
		serialNum = key;
	}

	public void setVadEnable(boolean enable) {
		if (vadConfig != null)
			vadConfig.setVadEnable(enable ? 1 : 0);
	}

	public boolean getVadEnable() {
		// True only when a VAD config exists and its flag equals 1.
		return vadConfig != null && vadConfig.getVadEnable() == 1;
	}

	public void setSpeechLowSeek(int time) {
		vadConfig.setSpeechLowSeek(time);
	}

	public void setStrip(boolean enabled) {
		vadConfig.setStrip(enabled);
	}

	public String getServer() {
		return cloudServer;
	}

	public void setServer(String server) {
		cloudServer = server;
	}

	/** 设置默认IP.当dns解析不了时的默认ip
	 *
	 * @param keyHosts 默认ip列表，每项为{主机名, ip}
	 */
	public void setDefaultIp(String[][] keyHosts) {
		// The array reference is stored as given and read only when cloudJSON builds the JSON.
		defaultIps=keyHosts;
	}

	public boolean isUploadEnable() {
		return uploadEnable;
	}

	public void setUploadEnable(boolean enable) {
		// Controls whether toJSON writes the upload section at all, including the dnnEnable value
		// kept inside it.
		uploadEnable = enable;
	}
	/**
	 * 设置uploaded音频格式为dnn需要的格式。
	 * @param enable 设为true时，上传的音频文件格式为自定义的格式，无法直接播放。默认为false，音频格式可以直接播放。
	 */
	public void setUploadDnnEnable(boolean enable) {
		dnnEnable = enable;
	}

	public String getTmpDir() {
		return tmpDir;
	}

	public void setTmpDir(String dir) {
		tmpDir = dir;
	}

	public String getUploadServer() {
		return uploadServer;
	}

	public void setUploadServer(String server) {
		uploadServer = server;
	}

	public void setUploadQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}

	public int getTmpDirMaxSize() {
		return tmpDirMaxSize;
	}

	public void setTmpDirMaxSize(int tmpDirMaxSize) {
		this.tmpDirMaxSize = tmpDirMaxSize;
	}

	public void setUploadInterval(int interval) {
		uploadInterval = interval;
	}

	public boolean isUpdateEnable() {
		return updateEnable;
	}

	public void setUpdateEnable(boolean enable) {
		// The update section, with server, directory and cores, is written only while this flag is
		// true.
		updateEnable = enable;
	}

	public String getUpdateDir() {
		return updateDir;
	}

	public void setUpdateDir(String dir) {
		updateDir = dir;
	}

	public org.json.JSONArray getUpdateCores() {
		return updateCores;
	}

	public void setUpdateCores(org.json.JSONArray cores) {
		updateCores = cores;
	}

	private String[] assetsResNames;

	public void setAssetsResNames(String[] assetsResNames) {
		this.assetsResNames = assetsResNames;
	}

	public String[] getAssetsResNames() {
		return assetsResNames;
	}

	public boolean isUseIndividualThread() {
		return useIndividualThread;
	}

	public void setUseIndividualThread(boolean useIndividualThread) {
		// Only stored and returned here. The JSON does not include it.
		this.useIndividualThread = useIndividualThread;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}
}
