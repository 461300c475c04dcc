/*
 * Runs a bound Android service that lets several speech-recognition clients share engines taken
 * from an AsrEnginePool, keyed by a token per client. Binder calls only post messages to a handler
 * on the shared server looper, so every dispatch method and mClientMap run on that one thread, in
 * posting order. A bind message stores an AsrEngineBundle under its token, and later start, stop,
 * cancel and grammar messages look that bundle up, doing nothing for an unknown token. When a
 * start request carries a save path, the audio is also encoded to a file, and the final result or
 * error is held back until the encoder reports the file saved.
 */
package com.quavador.aiserver.asr;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.aiserver.AIServerHandlerThread;
import com.quavador.aiserver.GramResUpdateService;
import com.quavador.common.Util;
import com.quavador.common.util.AILog;
import com.quavador.common.util.FileUtil;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.export.listeners.AIDialogListener;
import com.dorbevan.audioencode.AudioEncoderManager;
import com.dorbevan.common.lame.Wav2Mp3Encoder;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class AIAsrService extends Service {

	public static final String TAG = "AIAsrService";

	// -------------- Message define ----------------
	static final int MSG_START_LISTENING = 1;

	/**
	 * MSG_START_LISTENING and MSG_UPDATE_GRAM carry a Bundle holding the token under KEY_TOKEN,
	 * MSG_CLIENT_BIND carries a ClientRegistration, and the other messages carry a boxed Long
	 * token; handleMessage casts on that basis.
	 */
	static final int MSG_STOP_LISTENING = 2;

	static final int MSG_CANCEL = 3;

	static final int MSG_UPDATE_GRAM = 4;

	static final int MSG_CLIENT_BIND = 5;

	static final int MSG_CLIENT_UNBIND = 6;

	// -------------- Constant  ----------------

	public static final String KEY_RES = "res";
	public static final String KEY_TOKEN = "token";
	public static final String SERVICE_INTERFACE = "com.quavador.aiserver.AIAsrService";

	/**
	 * A non-empty value under this key in the start bundle turns on real-time encoding for that
	 * token; a missing or empty one turns it off.
	 */
	public static final String KEY_SAVE_AUDIO_PATH = "saveAudioPath";
	/**
	 * One encoder manager serves all clients, with its sessions and real-time flag keyed by token;
	 * it is null until onCreate.
	 */
	private AudioEncoderManager mAsrAudioEncoderHelper;

	private final AIAsrServiceBinder mBinder = new AIAsrServiceBinder(this);

	/**
	 * A plain HashMap without locking, which holds because it is only read or written from
	 * handler-thread code.
	 */
	private HashMap<Long, AsrEngineBundle> mClientMap = new HashMap<Long, AsrEngineBundle>();

	// Must be initialized before mHandler, which is built on this looper
	private Looper mLooper = AIServerHandlerThread.getInstance().getLooper();

	private AsrEnginePool mEnginePool;
	
	private static final int FOREGROUND_ID = 512;

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler(mLooper) {

		@Override
		public void handleMessage(Message msg) {
			// Each case casts msg.obj to the type its sender posts; a mismatched object would
			// throw ClassCastException on the server thread.
			switch (msg.what) {
			case MSG_START_LISTENING:
				dispatchStartListening((Bundle) msg.obj);
				break;
			case MSG_STOP_LISTENING:
				dispatchStopListening((Long) msg.obj);
				break;
			case MSG_UPDATE_GRAM:
				dispatchGramUpdate((Bundle) msg.obj);
				break;
			case MSG_CANCEL:
				dispatchCancel((Long) msg.obj);
				break;
			case MSG_CLIENT_BIND:
				dispatchClientBind((ClientRegistration) msg.obj);
				break;
			case MSG_CLIENT_UNBIND:
				dispatchClientUnBind((Long) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	/*
	 * Creates an engine bundle for an unknown token, using an engine from the pool.
	 */
	protected void dispatchClientBind(ClientRegistration registration) {
		// A token that is already mapped keeps its first bundle, so a repeated bind with the same
		// token does not replace the listener or take a second engine reference.
		AsrEngineBundle engineBundle = mClientMap.get(registration.token);
		if (engineBundle == null) {
			AILog.d(TAG, "token not found in the map, create a new one.");
			// Acquire ASR engine reference from pool
			ClientResultListener listener = new ClientResultListener(
					registration.listener, mAsrAudioEncoderHelper,
					registration.token);
			// The engine reference is taken by the registration's res name, and
			// dispatchClientUnBind releases it under that same name through getUniqueRes.
			AsrEngineAdapter adapter = mEnginePool.getAsrEngineRef(
					registration.res, listener);
			engineBundle = new AsrEngineBundle(registration.token,
					registration.res, adapter, listener);
			mClientMap.put(registration.token, engineBundle);
		}
		notifyClientChange();

	}

	private int getCurrentClientNumber() {
		int clientSize = mClientMap.size();
		// At four or more clients it logs every entry as a warning, but it still returns the plain
		// map size.
		if (clientSize >= 4) {
			AILog.w(
					TAG,
					"Too many clients were binded. May be some of these leak to client. Here is the list:");
			Iterator<Entry<Long, AsrEngineBundle>> iterator = mClientMap
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<Long, AsrEngineBundle> next = iterator.next();
				long token = next.getKey();
				AsrEngineBundle engineBundle = next.getValue();
				if (engineBundle != null) {
					AILog.w(TAG, "Token:" + token + ", UniqueRes:"
							+ engineBundle.getUniqueRes() + " ,Res:"
							+ engineBundle.getAdapter().getRes());
				}
			}
		}
		return clientSize;
	}

	protected void dispatchClientUnBind(Long token) {
		AsrEngineBundle bundle = mClientMap.get(token);
		if (bundle != null) {
			// The pool reference is released before the entry is removed; an unknown token changes
			// nothing and only logs the client count.
			mEnginePool.releaseAsrEngineRef(bundle.getUniqueRes());
			mClientMap.remove(token);
		}
		notifyClientChange();

	}

	private void dispatchStartListening(Bundle param) {
		long token = param.getLong(KEY_TOKEN);
		String wavSavePath = param.getString(KEY_SAVE_AUDIO_PATH);
		AILog.d(TAG, "dispatchStartListening. param:" + param.toString());
		AsrEngineBundle engineBundle = mClientMap.get(token);
		if (engineBundle != null) {
			// Without a save path the listener forwards every result straight to the client; with
			// one, the stored error, result and finished flag from any earlier session are cleared
			// before a new encoder session starts.
			if (TextUtils.isEmpty(wavSavePath)) {
				mAsrAudioEncoderHelper.setRealTime(token, false);
			} else {
				engineBundle.getListener().resetStatus();
				Wav2Mp3Encoder.EncodeListener encodeListener = engineBundle
						.getListener().getEncoderListener();
				mAsrAudioEncoderHelper.startSession(token, wavSavePath,
						encodeListener);
				mAsrAudioEncoderHelper.setRealTime(token, true);
			}
			AILog.d(TAG, "dispatchStartListening. Client token:" + token);
			// The listener is set after starting, so callbacks for this session go to this token's
			// ClientResultListener.
			engineBundle.getAdapter().startListening(param);
			engineBundle.getAdapter().setListener(engineBundle.getListener());
		}
	}

	private void dispatchStopListening(long token) {
		AsrEngineBundle engineBundle = mClientMap.get(token);
		if (engineBundle != null) {
			AILog.d(TAG, "dispatchStopListening. Client token:" + token);
			engineBundle.getAdapter().stopListening();
		}
	}

	private void dispatchCancel(long token) {
		AsrEngineBundle engineBundle = mClientMap.get(token);
		if (engineBundle != null) {
			AILog.d(TAG, "dispatchCancel. Client token:" + token);
			engineBundle.getAdapter().cancel();
			// The encoder session is dropped only after the engine has been canceled.
			mAsrAudioEncoderHelper.removeSession(token);
		}
	}

	private void dispatchGramUpdate(Bundle param) {
		long token = param.getLong(KEY_TOKEN);
		AILog.d(TAG, "dispatchGramUpdate. Client token:" + token);
		// Reload grammar
		Intent localSrvIntent = new Intent(this,
				GramResUpdateService.class);
		localSrvIntent
				.setAction("com.quavador.aiserver.service.update_gram_res");
		localSrvIntent.putExtras(param);
		startService(localSrvIntent);
		// Update if there is engine associating with this token
		AsrEngineBundle engineBundle = mClientMap.get(token);
		if (engineBundle != null) {
			// Only the adapter's res changes; the bundle's unique res stays as registered, so
			// unbinding still releases the original pool entry.
			engineBundle.getAdapter().setRes(param.getString(KEY_RES));
			engineBundle.getAdapter().setListener(engineBundle.getListener());
		}
	}

	/**
	 * Requests a build of the built-in command grammar from the bundled asset under the res name
	 * "_CMD_".
	 */
	private void prepareCmdNetbin() {
		Bundle param = new Bundle();
		param.putString(KEY_RES, "_CMD_");
		param.putString("xbnf",
				FileUtil.readContentFromAssets(this,
						"cmd_grammar.xbnf"));
		Intent localSrvIntent = new Intent(this, GramResUpdateService.class);
		localSrvIntent
				.setAction("com.quavador.aiserver.service.update_gram_res");
		localSrvIntent.putExtras(param);
		startService(localSrvIntent);
	}

	public boolean isResReady(String res) {
		return isResFileExist(this, res);
	}

	private boolean isResFileExist(Context ctx, String resName) {
		// A res counts as ready when "<resource dir>/<res>.local.net.bin" exists, e.g. "_CMD_"
		// checks for "_CMD_.local.net.bin".
		File file = new File(Util.getResourceDir(ctx) + File.separator + resName
				+ ".local.net.bin");
		return file.exists();
	}

	@Override
	public void onCreate() {
		AILog.d(TAG, "onCreate() Pid:" + android.os.Process.myPid());
		super.onCreate();
		prepareCmdNetbin();
		// The pool and encoder are created here, and the dispatch methods that use them assume
		// onCreate has already run.
		mEnginePool = new AsrEnginePool(this);
		mAsrAudioEncoderHelper = new AudioEncoderManager();
	}

	@Override
	public IBinder onBind(Intent intent) {
		AILog.d(TAG, "onBind, intent=" + intent);
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		AILog.d(TAG, "onUnbind.");
		AILog.d(TAG, "Force release all resource in Server side.");
		// All pool references are cleared, while mClientMap keeps its entries.
		mEnginePool.clearAllRef();
		return super.onUnbind(intent);
	}

	public void onLowMemory() {
		AILog.e(TAG, "== Low memory ==");
		super.onLowMemory();
	}

	@SuppressLint("NewApi")
	@Override
	public void onTrimMemory(int level) {
		AILog.e(TAG, "===Trim Memory===>" + level);
		super.onTrimMemory(level);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AILog.d(TAG, "onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		AILog.d(TAG, "onDestroy()");
		// After this the binder rejects every later call, because it finds a null service.
		mBinder.clearReference();
		stopForeground(true);
		mAsrAudioEncoderHelper.stopAll();
		stopSelf();
		super.onDestroy();
	}

	public void sendMsgToMsgQueue(int what, Object obj) {
		// The message runs later on the server looper thread, so the caller returns before any
		// work is done.
		Message.obtain(mHandler, what, obj).sendToTarget();
	}

	/**
	 * An inner class, so the binder creates it with service.new; it carries a bind request to the
	 * handler thread.
	 */
	class ClientRegistration {

		public final long token;

		public final String res;

		public final IAIAsrServiceListener listener;

		public ClientRegistration(long token, String res,
				IAIAsrServiceListener listener) {
			super();
			this.token = token;
			this.res = res;
			this.listener = listener;
		}

	}

	/**
	 * Forwards engine callbacks to the remote client listener; in real-time mode it stores the
	 * final result or error and forwards it only once the encoder has saved the file.
	 */
	static class ClientResultListener implements AIASRListener, AIDialogListener {

		long token;

		IAIAsrServiceListener clientListener;

		AudioEncoderManager audioEncoder;

		/**
		 * Set when the encoder reports the file saved; resetStatus clears it before each encoded
		 * session.
		 */
		private boolean encoderFinished = false;

		public ClientResultListener(IAIAsrServiceListener clientListener,
				AudioEncoderManager audioEncoder, long token) {
			this.clientListener = clientListener;
			this.audioEncoder = audioEncoder;
			this.token = token;
		}

		@Override
		public void onInit(int status) {
		}

		private AIError error;
		private AIResult result;

		@Override
		public void onError(AIError error) {
			// In real-time mode the error ends the encoder session and waits for the file;
			// otherwise it goes straight to the client.
			if (audioEncoder.isRealTime(token)) {
				AILog.i(TAG, "AIAsrService onError");
				audioEncoder.stopSession(token);
				this.error = error;
				deliverPendingResult();
			} else {
				try {
					clientListener.onError(error);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onResults(AIResult results) {
			if (audioEncoder.isRealTime(token)) {
				// In real-time mode only the last result is kept; partial results are dropped.
				if (results != null && results.isLast()) {
					AILog.i(TAG, "AIAsrService onResults");
					audioEncoder.stopSession(token);
					this.result = results;
					deliverPendingResult();
				}
			} else {
				try {
					clientListener.onResults(results);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onRmsChanged(float rmsdB) {
			try {
				clientListener.onRmsChanged(rmsdB);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onReadyForSpeech() {
			try {
				AILog.i(TAG, "AIAsrService onReadyForSpeech");
				clientListener.onReadyForSpeech();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onBeginningOfSpeech() {
			try {
				clientListener.onBeginningOfSpeech();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onEndOfSpeech() {
			try {
				clientListener.onEndOfSpeech();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onRecorderReleased() {
			// Releasing the recorder ends any real-time encoder session before the client is told.
			if (audioEncoder.isRealTime(token))
				audioEncoder.stopSession(token);
			try {
				clientListener.onRecorderStopped();
				AILog.i(TAG, "AIAsrService onRecorderStopped");
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
			// Audio is fed to the encoder only while this token is in real-time mode; otherwise
			// buffers are dropped here.
			if (audioEncoder.isRealTime(token))
				audioEncoder.feed(token, buffer);

		}

		private void resetStatus() {
			AILog.d(TAG, "resetStatus");
			encoderFinished = false;
			error = null;
			result = null;
		}

		private Wav2Mp3Encoder.EncodeListener encoderListener = new Wav2Mp3Encoder.EncodeListener() {

			@Override
			public void onFileSaved(String mp3Path) {
				// A saved file counts only while the token is still real-time; it then delivers
				// whatever error or result is already stored.
				if(audioEncoder.isRealTime(token)) {
					encoderFinished = true;
					deliverPendingResult();
				}
			}

			@Override
			public void onDataEncoded(byte[] pcmData) {
			}
		};

		private Wav2Mp3Encoder.EncodeListener getEncoderListener() {

			return encoderListener;
		}

		/**
		 * Called on an error, on the last result and on file saved, so it runs whichever arrives
		 * last; it sends only once the file is saved and something is stored, with the error
		 * taking precedence. E.g. a last result first is just stored, then onFileSaved sets the
		 * flag and this call sends it.
		 */
		private void deliverPendingResult() {
			if (encoderFinished) {
				if (error != null) {
					try {
						clientListener.onError(error);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else if (result != null) {
					try {
						clientListener.onResults(result);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}

			AILog.d(TAG,
					"check encoderFinish:" + encoderFinished
							+ (result == null ? (error == null ? ""
									: (" ," + error))
									: " ," + result));
		}

	}

	private void notifyClientChange() {
		AILog.i(TAG, "[Current Clients]: " + getCurrentClientNumber());

	}

}
