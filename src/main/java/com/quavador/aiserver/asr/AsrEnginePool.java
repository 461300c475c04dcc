package com.quavador.aiserver.asr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.aiserver.GramResUpdateService;
import com.quavador.aiserver.asr.client.AsrClient;
import com.quavador.common.Util;
import com.quavador.common.util.AILog;
import com.quavador.export.engines.AICloudASREngine;
import com.quavador.export.engines.AICloudDialogEngine;
import com.quavador.export.engines.AIMixASREngine;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Shares one ASR engine adapter per resource name and counts its references, so an engine is
 * destroyed only when its last client lets go. The resource name picks the engine: "aihud" the
 * cloud dialog (semantic) engine, "mix.&lt;account&gt;" the mixed local grammar + cloud dialog
 * engine on that account's compiled grammar, any other name (such as "comm") the cloud ASR engine
 * with that resource.
 */
public class AsrEnginePool {

	public static final String TAG = "AsrEnginePool";
	private static final String QUAVADOR_APP_KEY = "YOUR_APP_KEY";
	private static final String QUAVADOR_APP_SECRET = "YOUR_APP_SECRET";

	/** Start bundle key of the VAD pause time (ms). */
	public static final String KEY_PAUSE_TIME = "pauseTime";
	/** Suffix of a compiled grammar in the resource directory, after the resource name. */
	public static final String NET_BIN_SUFFIX = ".local.net.bin";
	/** Resource name of the command grammar compiled at service start. */
	public static final String CMD_RES = "_CMD_";
	/** Asset with the acoustic resource of the local recognizer. */
	public static final String LOCAL_ASR_RES_BIN = "asr_res.bin";

	private final HashMap<String, AsrEngineAdapter> mPool = new HashMap<String, AsrEngineAdapter>();
	private final Context mContext;

	public AsrEnginePool(Context context) {
		mContext = context;
	}

	/**
	 * Each call adds one reference that a later releaseAsrEngineRef with the same name must
	 * balance. The engine of a new adapter is built at its first start.
	 */
	public AsrEngineAdapter getAsrEngineRef(String res, AIAsrService.ClientResultListener listener) {
		AsrEngineAdapter adapter = mPool.get(res);
		if (adapter == null) {
			adapter = create(res);
			adapter.setRes(res);
			adapter.init(mContext, listener, null);
			AILog.d(TAG, "create AsrEngine[" + res + "].");
			mPool.put(res, adapter);
		} else {
			AILog.d(TAG, "There is an AsrEngine[" + res + "] already, no need to create one.");
		}
		adapter.addRef();
		return adapter;
	}

	private static AsrEngineAdapter create(String res) {
		if (TextUtils.equals(res, AsrClient.RES_CAR)) {
			return new CloudDialogAdapter();
		} else if (res != null && res.startsWith(AsrClient.RES_MIX + ".")) {
			return new MixAdapter();
		}
		return new CloudAsrAdapter();
	}

	/**
	 * Unknown names are only logged.
	 */
	public void releaseAsrEngineRef(String res) {
		AsrEngineAdapter adapter = mPool.get(res);
		if (adapter != null) {
			adapter.removeRef();
			if (adapter.isNoRef()) {
				AILog.d(TAG, "There is no more reference to the AsrEngine[" + res + "], release it.");
				adapter.destroy();
				mPool.remove(res);
			}
		} else {
			AILog.w(TAG, "The asr engine with res[" + res + "] has not been created.");
		}
	}

	/**
	 * Destroys every engine whatever its reference count and empties the pool.
	 */
	public void clearAllRef() {
		Iterator<Map.Entry<String, AsrEngineAdapter>> iterator = mPool.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, AsrEngineAdapter> next = iterator.next();
			AILog.d(TAG, "Release the AsrEngine[" + next.getKey() + "].");
			next.getValue().destroy();
		}
		mPool.clear();
	}

	/**
	 * Common part of the adapters: the engine is (re)built at a start whose settings differ from
	 * the ones it was built with, and the latest client listener gets its callbacks.
	 */
	private abstract static class BaseAdapter extends AsrEngineAdapter {
		protected Context context;
		protected AIAsrService.ClientResultListener listener;
		private String builtWith;

		@Override
		public void init(Context context, AIAsrService.ClientResultListener listener, Bundle params) {
			this.context = context;
			this.listener = listener;
			if (params != null) {
				prepare(params);
			}
		}

		/**
		 * Makes sure an engine built for these start parameters exists; false when none can be.
		 */
		protected boolean prepare(Bundle params) {
			String settings = settingsOf(params);
			if (settings == null) {
				return false;
			}
			if (!settings.equals(builtWith) || !hasEngine()) {
				releaseEngine();
				buildEngine(params.getInt(KEY_PAUSE_TIME, 0));
				builtWith = settings;
			}
			return true;
		}

		/** The settings an engine is built from; null when it cannot be built now. */
		protected String settingsOf(Bundle params) {
			return String.valueOf(params.getInt(KEY_PAUSE_TIME, 0));
		}

		@Override
		public void startListening(Bundle params) {
			if (params == null) {
				params = new Bundle();
			}
			if (prepare(params)) {
				start(params);
			}
		}

		@Override
		public void destroy() {
			releaseEngine();
			builtWith = null;
		}

		@Override
		public void onError(AIError error) {
			if (listener != null) {
				listener.onError(error);
			}
		}

		@Override
		public void setListener(AIAsrService.ClientResultListener listener) {
			this.listener = listener;
			applyListener(listener);
		}

		/**
		 * Nothing is compiled into a cloud engine; the grammar is only logged as ignored.
		 */
		@Override
		public void reloadLocalAsrEngine(String xbnf) {
			AILog.w(TAG, "res " + getRes() + " has no local grammar, reload ignored.");
		}

		protected abstract boolean hasEngine();

		protected abstract void buildEngine(int pauseTime);

		protected abstract void releaseEngine();

		protected abstract void start(Bundle params);

		protected abstract void applyListener(AIAsrService.ClientResultListener listener);
	}

	/** Cloud recognition ("comm"): the text of what was said, with text post-processing on demand. */
	private static class CloudAsrAdapter extends BaseAdapter {
		private AICloudASREngine engine;

		@Override
		protected boolean hasEngine() {
			return engine != null;
		}

		@Override
		protected void buildEngine(int pauseTime) {
			engine = AICloudASREngine.createInstance();
			engine.setRes(getRes());
			if (pauseTime > 0) {
				engine.setPauseTime(pauseTime);
			}
			engine.init(context, listener, QUAVADOR_APP_KEY, QUAVADOR_APP_SECRET);
		}

		@Override
		protected void releaseEngine() {
			if (engine != null) {
				engine.destroy();
				engine = null;
			}
		}

		@Override
		protected void start(Bundle params) {
			engine.setUseTxtPost(params.getBoolean(AsrClient.KEY_TEXTPOST_ENABLE, false));
			engine.start();
		}

		@Override
		public void stopListening() {
			if (engine != null) {
				engine.stopRecording();
			}
		}

		@Override
		public void cancel() {
			if (engine != null) {
				engine.cancel();
			}
		}

		@Override
		protected void applyListener(AIAsrService.ClientResultListener listener) {
			if (engine != null) {
				engine.setListener(listener);
			}
		}
	}

	/** Cloud dialog ("aihud"): the semantics of what was said, limited to the given domain. */
	private static class CloudDialogAdapter extends BaseAdapter {
		private AICloudDialogEngine engine;

		@Override
		protected boolean hasEngine() {
			return engine != null;
		}

		@Override
		protected void buildEngine(int pauseTime) {
			engine = AICloudDialogEngine.createInstance();
			engine.setRes(getRes());
			if (pauseTime > 0) {
				engine.setPauseTime(pauseTime);
			}
			engine.init(context, listener, QUAVADOR_APP_KEY, QUAVADOR_APP_SECRET);
		}

		@Override
		protected void releaseEngine() {
			if (engine != null) {
				engine.destroy();
				engine = null;
			}
		}

		@Override
		protected void start(Bundle params) {
			engine.setDomain(params.getString(AsrClient.KEY_DOMAIN));
			engine.setDlgDomain(params.getString(AsrClient.KEY_DLG_DOMAIN));
			engine.startWithRecording();
		}

		@Override
		public void stopListening() {
			if (engine != null) {
				engine.stopRecording();
			}
		}

		@Override
		public void cancel() {
			if (engine != null) {
				engine.cancel();
			}
		}

		@Override
		protected void applyListener(AIAsrService.ClientResultListener listener) {
			if (engine != null) {
				engine.setListener(listener);
			}
		}
	}

	/**
	 * Mixed recognition ("mix.&lt;account&gt;"): the account's compiled grammar (and the command
	 * grammar) locally, the cloud dialog when cloud is enabled. Without the compiled grammar a
	 * start fails with 70918; a newly compiled grammar rebuilds the engine at the next start.
	 */
	private static class MixAdapter extends BaseAdapter {
		private AIMixASREngine engine;

		private File netBin() {
			return new File(Util.getResourceDir(context), getRes() + NET_BIN_SUFFIX);
		}

		@Override
		protected String settingsOf(Bundle params) {
			File net = netBin();
			if (!net.exists()) {
				AILog.w(TAG, "grammar " + net + " not found.");
				onError(new AIError(AIError.ERR_GRAM_FILE_NOT_EXIST, "语法资源文件不存在"));
				return null;
			}
			File cmd = new File(Util.getResourceDir(context), CMD_RES + NET_BIN_SUFFIX);
			return super.settingsOf(params) + "/" + net.lastModified() + "/" + cmd.lastModified();
		}

		@Override
		protected boolean hasEngine() {
			return engine != null;
		}

		@Override
		protected void buildEngine(int pauseTime) {
			engine = AIMixASREngine.createInstance();
			engine.setNetBin(getRes() + NET_BIN_SUFFIX, true);
			if (new File(Util.getResourceDir(context), CMD_RES + NET_BIN_SUFFIX).exists()) {
				engine.setCmdNetBin(CMD_RES + NET_BIN_SUFFIX, true);
			}
			engine.setResBin(LOCAL_ASR_RES_BIN);
			if (pauseTime > 0) {
				engine.setPauseTime(pauseTime);
			}
			engine.init(context, listener, QUAVADOR_APP_KEY, QUAVADOR_APP_SECRET);
		}

		@Override
		protected void releaseEngine() {
			if (engine != null) {
				engine.destroy();
				engine = null;
			}
		}

		@Override
		protected void start(Bundle params) {
			engine.setUseCloud(params.getBoolean(AsrClient.KEY_CLOUD_ENABLE, true));
			engine.setContextId(params.getString(AsrClient.KEY_CONTEXT_ID));
			engine.setDomain(params.getString(AsrClient.KEY_DOMAIN));
			engine.setDlgDomain(params.getString(AsrClient.KEY_DLG_DOMAIN));
			engine.start();
		}

		@Override
		public void stopListening() {
			if (engine != null) {
				engine.stopRecording();
			}
		}

		@Override
		public void cancel() {
			if (engine != null) {
				engine.cancel();
			}
		}

		@Override
		protected void applyListener(AIAsrService.ClientResultListener listener) {
			if (engine != null) {
				engine.setListener(listener);
			}
		}

		/**
		 * Compiles the grammar into this resource's net bin; the engine picks it up at its next
		 * start.
		 */
		@Override
		public void reloadLocalAsrEngine(String xbnf) {
			Intent intent = new Intent(context, GramResUpdateService.class);
			intent.setAction(GramResUpdateService.ACTION_UPDATE_GRAM_RES);
			intent.putExtra(AIAsrService.KEY_RES, getRes());
			intent.putExtra(GramResUpdateService.KEY_XBNF, xbnf);
			context.startService(intent);
		}
	}
}
