package com.quavador.aiserver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.common.Util;
import com.quavador.common.util.AILog;
import com.quavador.export.engines.AILocalGrammarEngine;
import com.quavador.export.listeners.AILocalGrammarListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Compiles the grammar (xbnf) it is sent for a resource into "&lt;resdir&gt;/&lt;res&gt;.local.net.bin",
 * the file the ASR service checks and the mixed recognizer loads. Each request gets its own
 * grammar engine; the output is written next to the target and renamed over it when complete, so
 * a half-written grammar is never seen; a compile that a newer request for the same resource has
 * overtaken is dropped, so the newest request's net wins. The service stops when its last request
 * is done.
 */
public class GramResUpdateService extends Service {

	public static final String TAG = "GramResUpdateService";
	public static final String ACTION_UPDATE_GRAM_RES = "com.quavador.aiserver.service.update_gram_res";
	public static final String KEY_RES = "res";
	public static final String KEY_XBNF = "xbnf";
	/** Asset with the resource of the grammar compiler. */
	public static final String GRAM_RES_BIN = "gram.bin";
	private static final String QUAVADOR_APP_KEY = "YOUR_APP_KEY";
	private static final String QUAVADOR_APP_SECRET = "YOUR_APP_SECRET";

	private int mPending;
	/** Per resource, the start id of its newest request. */
	private final Map<String, Integer> mNewest = new HashMap<String, Integer>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String res = intent == null ? null : intent.getStringExtra(KEY_RES);
		String xbnf = intent == null ? null : intent.getStringExtra(KEY_XBNF);
		if (TextUtils.isEmpty(res) || TextUtils.isEmpty(xbnf)) {
			AILog.w(TAG, "no grammar to compile for res " + res);
			if (mPending == 0) {
				stopSelf();
			}
			return START_NOT_STICKY;
		}
		compile(res, xbnf, startId);
		return START_NOT_STICKY;
	}

	private void compile(final String res, String xbnf, final int startId) {
		final File target = new File(Util.getResourceDir(this), res + ".local.net.bin");
		final File tmp = new File(target.getPath() + "." + startId + ".tmp");
		final AILocalGrammarEngine engine = AILocalGrammarEngine.createInstance();
		mPending++;
		synchronized (mNewest) {
			mNewest.put(res, startId);
		}
		AILog.d(TAG, "compile grammar for " + res);
		engine.setResFileName(GRAM_RES_BIN);
		engine.setOutputPath(tmp.getAbsolutePath());
		engine.setEbnf(xbnf);
		engine.init(this, new AILocalGrammarListener() {

			@Override
			public void onInit(int status) {
				if (status == 0) {
					engine.update();
				} else {
					finish(engine, tmp, "grammar engine init failed: " + status, startId);
				}
			}

			@Override
			public void onError(AIError error) {
				finish(engine, tmp, "compile " + res + " failed: " + error, startId);
			}

			@Override
			public void onUpdateCompleted(String recordId, String path) {
				File out = TextUtils.isEmpty(path) ? tmp : new File(path);
				if (!isNewest(res, startId)) {
					AILog.d(TAG, "grammar of " + res + " dropped: a newer request came");
					finish(engine, out, null, startId);
				} else if (out.exists() && out.renameTo(target)) {
					AILog.d(TAG, "grammar of " + res + " ready: " + target);
					finish(engine, null, null, startId);
				} else {
					finish(engine, tmp, "compiled grammar " + out + " not found", startId);
				}
			}
		}, QUAVADOR_APP_KEY, QUAVADOR_APP_SECRET);
	}

	private boolean isNewest(String res, int startId) {
		synchronized (mNewest) {
			return mNewest.get(res) == startId;
		}
	}

	private void finish(AILocalGrammarEngine engine, File leftover, String error, int startId) {
		if (error != null) {
			AILog.e(TAG, error);
		}
		if (leftover != null) {
			leftover.delete();
		}
		engine.destroy();
		mPending--;
		if (mPending <= 0) {
			stopSelf();
		}
	}
}
