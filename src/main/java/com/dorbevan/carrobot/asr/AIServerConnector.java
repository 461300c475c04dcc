/*
 * Runs speech recognition and wake-word detection through three AsrClient instances (car, common,
 * mix) and one WakeupClient. It passes their callbacks to whichever SdsTask is registered under
 * the matching type key: ASR callbacks go to the task under SdsTask.TASK_ASR, and wakeup callbacks
 * go to the task under key 2. The car, common and mix start methods first play a prompt when
 * prompts are enabled, then post the real startListening call 150 ms later on the main looper;
 * their stop and cancel methods drop that pending post. init must run before any listening call,
 * and release tears everything down and clears the singleton. ModeEvent posts rebuild the mix
 * client's grammar.
 */
package com.dorbevan.carrobot.asr;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.aiserver.asr.client.AsrClient;
import com.quavador.aiserver.asr.client.AsrListener;
import com.quavador.aiserver.wakeup.client.WakeupClient;
import com.quavador.aiserver.wakeup.client.WakeupListener;
import com.quavador.common.JSONResultParser;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.FileUtil;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.aibase.view.ToastUtils;
import com.dorbevan.carrobot.AppPaths;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.countly.EventNameMapper;
import com.dorbevan.carrobot.event.ModeEvent;
import com.dorbevan.carrobot.monitor.AIServerReBindReceiver;
import com.dorbevan.carrobot.sds.task.BaseCloudAsrTask;
import com.dorbevan.carrobot.sds.task.BaseSdsAsrTask.AsrEvent;
import com.dorbevan.carrobot.sds.task.BaseSdsWakeupTask.TaskPayload;
import com.dorbevan.carrobot.sds.task.CommAsrTask;
import com.dorbevan.carrobot.sds.task.DomainViewTask;
import com.dorbevan.carrobot.sds.task.SdsTask;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.util.PrefHelper;
import com.dorbevan.util.ResourceManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class AIServerConnector {
	
	private static final String TAG = "AIServerConnector";
	
	private static final String KEY_PAUSE_TIME = "pauseTime";
	private static final String KEY_SAVE_AUDIO_PATH = "saveAudioPath";
	
	private static final int VAD_TIME = 500;
	private static final int BEEP_SOUND_DELAY_TIME = 150;
	
	/**
	 * The field is volatile so that the double-checked locking in getInstance cannot hand another
	 * thread a reference to a half-built instance.
	 */
	private static volatile AIServerConnector mInstance = null;
	private Context mContext;

	/**
	 * The car and wakeup clients are built in init and the mix client in
	 * createClientWithLastAccount, while the common client is built lazily on first use; every use
	 * therefore checks for null.
	 */
	private AsrClient mCarAsrClient; 
	private AsrClient mCommonAsrClient;
	private AsrClient mMixAsrClient;
	private WakeupClient mWakeupClient;
	
	/**
	 * Holds at most one task per type key, and the listeners look tasks up here on every callback,
	 * so replacing or removing an entry changes where later events go.
	 */
	private SparseArray<SdsTask> mSdsTasks = new SparseArray<SdsTask>();
	
	private AIServerReBindReceiver mAIServerReBindReceiver = null;
	/**
	 * Paired with the receiver field so that registration and unregistration each happen at most
	 * once per registered lifetime.
	 */
	private boolean mIsAIServerRegistered = false;
	
	// 显示识别结果
	private boolean isToastAsr = false;
	
	private AIServerConnector() {
	}
	
	/**
	 * After release sets mInstance to null, the next call builds a fresh object with no context or
	 * clients, so init has to be called again.
	 */
	public static AIServerConnector getInstance() {
		if (mInstance == null) {  
            synchronized (AIServerConnector.class) {  
                if (mInstance == null) {  
                    mInstance = new AIServerConnector();  
                }  
            }  
        }  
		  
		return mInstance;  
	}

	/**
	 * mContext must be set before createClientWithLastAccount, because that method reads the
	 * stored account through it.
	 */
	public void init(Context context) {
		AILog.d(TAG, "init in AIServerConnector", LogLevel.RELEASE);
		
		mContext = context;
		
		mCarAsrClient = AsrClient.createAsrClient(context, "aihud", new AsrEventListener());
		
		mWakeupClient = WakeupClient.createWakeupClient(context, "xiaole_dnn", new WakeupEventListener());

		createClientWithLastAccount();
		
		// The guard matters because EventBus refuses to register the same subscriber twice.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		
		TTSManager.getInstance().init(mContext);
		
		registerAIServerReBindReceiver();
	}
	
	/**
	 * The client name is "mix." plus the saved account, and updateAsrGram sends its grammar under
	 * this same name. A null account therefore gives the name "mix.null" through string
	 * concatenation.
	 */
	private void createClientWithLastAccount() {
		String account = PrefHelper.getAccount(mContext);
		mMixAsrClient = AsrClient.createAsrClient(mContext, "mix." + account, new AsrEventListener());
		
		AILog.d(TAG, "createClientWithLastAccount: " + account, LogLevel.RELEASE);
		ToastUtils.showToast(mContext, "初始化，使用上个账户创建识别引擎。");
	}

	/**
	 * 注册AIServerReBindReceiver
	 */
	private void registerAIServerReBindReceiver() {
		// Registration goes through the application context rather than mContext, so it is tied to
		// the application's lifetime and not to whatever context was handed to init.
		if(mAIServerReBindReceiver == null && !mIsAIServerRegistered) {
			mAIServerReBindReceiver = new AIServerReBindReceiver();
			
			IntentFilter ai_server_rebind = new IntentFilter("com.quavador.aiserver.server_rebind");
			LauncherApplication.getAppContext().registerReceiver(mAIServerReBindReceiver, ai_server_rebind);
			
			mIsAIServerRegistered = true;
			
			AILog.d(TAG, "register AIServerReBindReceiver", LogLevel.RELEASE);
		}
	}
	
	/**
	 * 反注册AIServerReBindReceiver
	 */
	private void unRegisterAIServerReBindReceiver() {
		// Clears both the field and the flag so that a later registerAIServerReBindReceiver call
		// can register again.
		if(mAIServerReBindReceiver != null && mIsAIServerRegistered) {
			AILog.d(TAG, "unregister AIServerReBindReceiver", LogLevel.RELEASE);
			
			LauncherApplication.getAppContext().unregisterReceiver(mAIServerReBindReceiver);

			mAIServerReBindReceiver = null;
		
			mIsAIServerRegistered = false;
		}
	}
	
	private void initCommonAsrClient() {
		mCommonAsrClient = AsrClient.createAsrClient(mContext, "comm", new AsrEventListener());
	}
	
	/**
	 * SparseArray.append falls back to replacing the value when the key already exists, so adding
	 * a second task of the same type evicts the first one.
	 */
	public void addTask(SdsTask task) {
		mSdsTasks.append(task.getType(), task);
	}

	/**
	 * The identity check means a stale task that removes itself cannot evict a newer task
	 * registered under the same type.
	 */
	public void removeTask(SdsTask task) {
		if (getSdsTaskByType(task.getType()) == task) {
			mSdsTasks.remove(task.getType());
		}
	}

	private SdsTask getSdsTaskByType(int type) {
		return mSdsTasks.get(type);
	}

	/**
	 * Destroys each client and nulls it so that the null checks in the start, stop and cancel
	 * methods become no-ops. It then cancels any pending delayed start, drops event and receiver
	 * registrations, and resets the singleton.
	 */
	public void release() {
		if (mCarAsrClient != null) {
			mCarAsrClient.destroy();
			mCarAsrClient = null;
		}
		
		if (mCommonAsrClient != null) {
			mCommonAsrClient.destroy();
			mCommonAsrClient = null;
		}
		
		if (mWakeupClient != null) {
			mWakeupClient.destroy();
			mWakeupClient = null;
		}
		
		if (mMixAsrClient != null) {
			mMixAsrClient.destroy();
			mMixAsrClient = null;
		}
		
		cancleBeepSoundRunnable();
		
		TTSManager.getInstance().release();

		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		
		unRegisterAIServerReBindReceiver();
		
		mInstance = null;

		AILog.d(TAG, "release", LogLevel.RELEASE);
	}
	
	
	/**
	 * The default bundle with a 500 ms pauseTime is used only when the caller passes null. A
	 * caller's bundle is passed through untouched, so it gets no pauseTime unless the caller set
	 * one.
	 */
	public void startCarListening(final Bundle listenBundle) {
		startBeepSoundRunnable(new BeepSoundCallback() {
			
			@Override
			public void execute() {
				if (mCarAsrClient != null) { 
					Bundle bundle = listenBundle != null ? listenBundle : new Bundle();
					if (listenBundle == null) 
						bundle.putInt(KEY_PAUSE_TIME, VAD_TIME);
					mCarAsrClient.startListening(bundle);
					
					AILog.d(TAG, "startCarListening", LogLevel.RELEASE);
				} else {
					AILog.w(TAG, "startCarListening failed", LogLevel.RELEASE);
				}
			}
		},  BEEP_SOUND_DELAY_TIME);
	}
	
	/**
	 * Stopping keeps the registered ASR task, so the final result still reaches it; the cancel
	 * variant below detaches the task instead.
	 */
	public void stopCarListening() {
		cancleBeepSoundRunnable();

		if (mCarAsrClient != null) {
			mCarAsrClient.stopListening();

            AILog.d(TAG, "stopCarListening", LogLevel.RELEASE);

		} else {
			AILog.w(TAG, "stopCarListening failed", LogLevel.RELEASE);
		}
	}
	
	/**
	 * Cancelling unregisters the ASR task, stops its timer if it is a cloud task and clears its
	 * listener, so any late callbacks from the client find no task.
	 */
	public void cancelCarListening() {
		cancleBeepSoundRunnable();

		if (mCarAsrClient != null) {
			mCarAsrClient.cancel();
			
			SdsTask task = getSdsTaskByType(SdsTask.TASK_ASR);
			if (task != null) {
				removeTask(task);
				
				if (task instanceof BaseCloudAsrTask) {
					((BaseCloudAsrTask) task).cancelTimer();
				}

				task.setListener(null);
			}

            AILog.w(TAG, "cancelCarListening", LogLevel.RELEASE);

		} else {
			AILog.w(TAG, "cancelCarListening failed. NULL", LogLevel.RELEASE);
		}
	}

	/**
	 * The common client is created inside the delayed callback. A stop or cancel issued before the
	 * first start has fired therefore finds no client and only logs a warning.
	 */
	public void startCommListening(final String saveAudioPath) {
		startBeepSoundRunnable(new BeepSoundCallback() {
			
			@Override
			public void execute() {
				if (mCommonAsrClient == null) {
					initCommonAsrClient();
				}

				Bundle bundle = new Bundle();
				// Unlike the car default, this bundle always carries pauseTime, and it also
				// carries the caller's saveAudioPath, which may be null.
				bundle.putBoolean("textPostEnable", true);
				bundle.putInt(KEY_PAUSE_TIME, VAD_TIME);
				bundle.putString(KEY_SAVE_AUDIO_PATH, saveAudioPath);

				mCommonAsrClient.startListening(bundle);
				
				AILog.d(TAG, "startCommListening", LogLevel.RELEASE);
			}
		}, BEEP_SOUND_DELAY_TIME);
	}

	public void stopCommListening() {
		cancleBeepSoundRunnable();
		
		if (mCommonAsrClient != null) {
			mCommonAsrClient.stopListening();
			
			AILog.d(TAG, "stopCommListening", LogLevel.RELEASE);

		} else {
			AILog.w(TAG, "stopCommListening failed. NULL", LogLevel.RELEASE);
		}
	}
	
	public void cancelCommListening() {
		cancleBeepSoundRunnable();
		
		if (mCommonAsrClient != null) {
			mCommonAsrClient.cancel();
			
			SdsTask task = getSdsTaskByType(SdsTask.TASK_ASR);
			if (task != null) {
				removeTask(task);
				
				if (task instanceof BaseCloudAsrTask) {
					((BaseCloudAsrTask) task).cancelTimer();
				}

				task.setListener(null);				
			}
			
			AILog.d(TAG, "cancelCommListening", LogLevel.RELEASE);

		} else {
			AILog.w(TAG, "cancelCommListening failed. NULL", LogLevel.RELEASE);
		}
	}

	/**
	 * startMixListening and startLocalListening drive the same mix client and differ only in the
	 * cloudEnable flag. Here the caller's bundle is itself filled with extra keys when the delayed
	 * start runs.
	 */
	public void startMixListening(Bundle bundle) {
		startMixAsr(true, bundle);
		
		AILog.d(TAG, "startMixListening", LogLevel.RELEASE);
	}

	public void stopMixListening() {
		stopMixAsr();
	}
	
	public void cancelMixListening() {
		cancelMixAsr(true);
	}
	
	/**
	 * Passing false cancels recognition and any cloud timer but leaves the task registered, so it
	 * keeps receiving later events.
	 */
	public void cancelMixListening(boolean removeTask) {
		cancelMixAsr(removeTask);
	}

	public void startLocalListening() {
		startMixAsr(false, new Bundle());
		
		AILog.d(TAG, "startLocalListening", LogLevel.RELEASE);
	}

	public void stopLocalListening() {
		stopMixAsr();
	}
	
	public void cancelLocalListening() {
		cancelMixAsr(true);		
	}

	/**
	 * Stops all three ASR clients, each of which also drops any pending delayed start. The wakeup
	 * client is left running.
	 */
	public void stopListening() {
		stopCommListening();
		stopCarListening();
		stopMixAsr();
	}
	
	/**
	 * Wake words and thresholds are paired by array index, so each words entry needs a matching
	 * threshold entry.
	 */
	public void startCommonWakeup() {
		Log.i("StartTimeCount", "startCommonWakeup()");
		
		if (mWakeupClient != null) {
			Bundle bundle = new Bundle();
			String[] words = new String[]{"luo bo"};
			float[] thresrhold = new float[]{0.44F};
			bundle.putStringArray("words", words);
			bundle.putFloatArray("threshold", thresrhold);

			mWakeupClient.startWakeup(bundle);

			AILog.d(TAG, "startCommonWakeup", LogLevel.RELEASE);

		} else {
			AILog.w(TAG, "startCommonWakeup failed. NULL", LogLevel.RELEASE);
		}
	}
	
	/**
	 * stopCommonWakeup and stopSelectWakeup do the same thing: they stop the single wakeup client
	 * and detach whatever task is registered under key 2.
	 */
	public void stopCommonWakeup() {
		if (mWakeupClient != null) {
			mWakeupClient.stopWakeup();

			SdsTask task = getSdsTaskByType(2);
			if (task != null) {
				removeTask(task);

				task.setListener(null);
			}

            AILog.d(TAG, "stopCommonWakeup", LogLevel.RELEASE);

		} else {
			AILog.w(TAG, "stopCommonWakeup failed. NULL", LogLevel.RELEASE);
		}
	}

	/**
	 * Uses the same wakeup client as startCommonWakeup but with a different word list, so starting
	 * this replaces whatever word set was active. Each word has a threshold of 0.1.
	 */
	public void startSelectWakeup() {
		if (mWakeupClient != null) {
			Bundle bundle = new Bundle();
			String[] words = new String[]{"que ding", "qv xiao"};
			float[] thresrhold = new float[]{0.1F, 0.1F};

			bundle.putStringArray("words", words);
			bundle.putFloatArray("threshold", thresrhold);

			mWakeupClient.startWakeup(bundle);

            AILog.d(TAG, "startSelectWakeup", LogLevel.RELEASE);

		} else {
			AILog.w(TAG, "startSelectWakeup failed. NULL", LogLevel.RELEASE);
		}
	}

	public void stopSelectWakeup() {
		if (mWakeupClient != null) {
			mWakeupClient.stopWakeup();

			SdsTask task = getSdsTaskByType(2);
			if (task != null) {
				removeTask(task);

				task.setListener(null);
			}

            AILog.d(TAG, "stopSelectWakeup", LogLevel.RELEASE);

		} else {
			AILog.w(TAG, "stopSelectWakeup failed. NULL", LogLevel.RELEASE);
		}
	}


    /**
     * Bundle keys are filled in when the delayed callback runs, not when the call is made. The
     * contextId therefore reflects the context at the moment listening really starts.
     */
    private void startMixAsr(final boolean cloudEnabled, final Bundle bundle) {
		startBeepSoundRunnable(new BeepSoundCallback() {
			
			@Override
			public void execute() {
				if (mMixAsrClient != null) {
					bundle.putString("contextId", LauncherApplication.getInstance().getContextManager().getContextId());
					bundle.putBoolean("cloudEnable", cloudEnabled);
					bundle.putInt("pauseTime", VAD_TIME);
					
					mMixAsrClient.startListening(bundle);
					
					AILog.d(TAG, "startMixAsr cloudEnable:" + cloudEnabled, LogLevel.RELEASE);

				} else {
					AILog.w(TAG, "startMixAsr failed. NULL", LogLevel.RELEASE);
				}
			}
		}, BEEP_SOUND_DELAY_TIME);
    }

	private void stopMixAsr() {
		cancleBeepSoundRunnable();

		if (mMixAsrClient != null) {
			mMixAsrClient.stopListening();

            AILog.d(TAG, "stopMixAsr", LogLevel.RELEASE);

		} else {
			AILog.w(TAG, "stopMixAsr failed. NULL", LogLevel.RELEASE);
		}
	}

	/**
	 * The cloud timer is cancelled whether or not the task is removed, so a kept task will not
	 * time out while no recognition is running.
	 */
	private void cancelMixAsr(boolean removeTask) {
		cancleBeepSoundRunnable();

		if (mMixAsrClient != null) {
			mMixAsrClient.cancel();
			
			SdsTask task = getSdsTaskByType(SdsTask.TASK_ASR);
			if (task != null) {
				if (removeTask) {
					removeTask(task);

					task.setListener(null);
				}
				
				if (task instanceof BaseCloudAsrTask) {
					((BaseCloudAsrTask) task).cancelTimer();
				}
			}

            AILog.d(TAG, "cancelMixAsr", LogLevel.RELEASE);

		} else {
			AILog.w(TAG, "cancelMixAsr failed. NULL", LogLevel.RELEASE);
		}
	}

	/**
	 * Collects contacts, chat contacts, music titles, albums, artists, caller locations and the
	 * wake word, and builds a grammar from them. It sends that grammar to the mix client under the
	 * same "mix." plus account name. When AppPaths.saveAsrGrammar is set, a copy is also written
	 * to asr.xbnf at the external storage root.
	 */
	private void updateAsrGram() {
		if (mMixAsrClient != null) {
			String contactNames = VoiceGrammarProvider.getInstance().getContacts(mContext);
			String wechatNames = VoiceGrammarProvider.getInstance().getWcContacts(mContext);
			String musicNames = VoiceGrammarProvider.getInstance().getMusicNames(mContext);
			String musicAlbum = VoiceGrammarProvider.getInstance().getMusicAlbums(mContext);
			String musciSiner = VoiceGrammarProvider.getInstance().getMusicArtists(mContext);
			String callerLocations = VoiceGrammarProvider.getInstance().getCallerLocations(mContext);
			List<String> wakeupWords = Arrays.asList(new String[]{"萝卜"});
			String wakeupGram = VoiceGrammarProvider.getInstance().getWakeupWords(mContext, wakeupWords);
			String newGram = VoiceGrammarProvider.getInstance().buildGrammar(mContext,  
					contactNames, 
					wechatNames, 
					musicNames, 
					musciSiner, 
					musicAlbum, 
					callerLocations, 
					wakeupGram, "asr.xbnf");
			mMixAsrClient.updateGram("mix." + PrefHelper.getAccount(mContext), newGram);
			AILog.d(TAG, "save asr grammar to file, restart asrclient");
			String localPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "asr.xbnf";
			if (AppPaths.saveAsrGrammar) {
				FileUtil.saveStringToFile(localPath, newGram, false);
			}

            AILog.d(TAG, "updateAsrGram", LogLevel.RELEASE);

		} else {
			AILog.w(TAG, "updateAsrGram failed. NULL", LogLevel.RELEASE);
		}
	}

	private void forceUpdateAsrClient() {
		updateAsrGram();
	}
	
	/**
	 * EventBus delivers this method on the main thread because of its name. The branches form an
	 * else-if chain, so an event matching both mode 2 and mode 4 rebuilds the grammar once and
	 * shows only the first toast.
	 */
	public void onEventMainThread(ModeEvent event) {
		AILog.i(TAG, "ResourceUpdate engine, CONTACT:" + event.isMode(2) 
				+ " ,MUSIC:" + event.isMode(4)  
				+ ", WC_CONTACT:" + event.isMode(16), LogLevel.RELEASE);
		
		if (event.isMode(2)) {
			forceUpdateAsrClient();
			ToastUtils.showToast(mContext, "用户联系人数据更新完毕，更新识别引擎");
		} else if (event.isMode(4)) {
			forceUpdateAsrClient();
			ToastUtils.showToast(mContext, "音乐数据更新完毕，更新识别引擎");
		} else if (event.isMode(16)) {
			forceUpdateAsrClient();
			ToastUtils.showToast(mContext, "微信数据更新完毕，更新识别引擎");
		} 
	}

	/**
	 * Each client gets its own listener instance, so the end-of-speech flag is kept per client.
	 * All three clients still report to the single task under TASK_ASR.
	 */
	private class AsrEventListener implements AsrListener {
		/**
		 * Reset on onReadyForSpeech. onEndOfSpeech, onError and onResults all call
		 * notifyEndOfSpeech, and this flag makes sure the task receives only one end-of-speech
		 * event per session.
		 */
		private boolean endOfSpeechSent = false;
		
		@Override
		public void onReadyForSpeech() {
			AILog.i(TAG, "请说话...", LogLevel.RELEASE);

			endOfSpeechSent = false;
			
			SdsTask task = getSdsTaskByType(SdsTask.TASK_ASR);
			if (task != null) {
				task.onEvent(new AsrEvent(1, null, UIAction.InputType.INPUT_VOICE.getName()));
			}
		}

		@Override
		public void onBeginningOfSpeech() {
			AILog.i(TAG, "检测到说话", LogLevel.RELEASE);
			
			SdsTask task = getSdsTaskByType(SdsTask.TASK_ASR);
			if (task != null) {
				task.onEvent(new AsrEvent(7, null, UIAction.InputType.INPUT_VOICE.getName()));
			}
		}

		@Override
		public void onEndOfSpeech() {
			AILog.i(TAG, "检测到语音停止，开始识别...", LogLevel.RELEASE);
			
			notifyEndOfSpeech();
			
			if (!ResourceManager.promptDisabled && ResourceManager.getInstance().isEndPromptEnabled()) {
				ResourceManager.getInstance().playPrompt(1005);
			}
		}

		/**
		 * The task first gets an event carrying the raw error id. The message text is replaced
		 * afterwards, so notifyError sees the replaced text. The grammar rebuild runs even when no
		 * task is registered.
		 */
		@Override
		public void onError(AIError error) {
			AILog.i(TAG, "错误：" + error.toString(), LogLevel.RELEASE);
			
			notifyEndOfSpeech();
			
			SdsTask task = getSdsTaskByType(SdsTask.TASK_ASR);
			if (task != null) {
				task.onEvent(new AsrEvent(-1, error.getErrId(), UIAction.InputType.INPUT_VOICE.getName()));
				
				if (error.getErrId() == AIError.ERR_GRAM_FILE_NOT_EXIST) {
					error.setError("正在资源准备中，请稍等");
				}
				
				task.notifyError(error);
			}

			if (error.getErrId() == AIError.ERR_GRAM_FILE_NOT_EXIST) {
				AILog.d(TAG, "onError(), AIError.ERR_GRAM_FILE_NOT_EXIST");
				
				updateAsrGram();
				ToastUtils.showToast(mContext, "尝试复用上个账户创建识别引擎失败，将使用当前数据重新创建引擎");
			}
		}

		/**
		 * A result that has a rec key is treated as local and its rec text is used; any other
		 * result is treated as cloud and its input text is used. If getInput throws, text and type
		 * stay empty strings and the analytics event is still reported with those empty values.
		 */
		@Override
		public void onResults(AIResult results) {
			notifyEndOfSpeech();
			
			String text = "";
			String type = "";
			
			JSONResultParser resultParser = new JSONResultParser(
					results.getResultObject().toString());
			
			if (resultParser.getResultJSON().has("rec")) {
				type = "Local";
				text = resultParser.getRec();
				
				if (isToastAsr) {
					StringBuilder sb = new StringBuilder();
					sb.append("本地识别")
					  .append("\n")
					  .append("rec: ")
					  .append(resultParser.getRec())
					  .append("\n")
					  .append("conf: ")
					  .append(resultParser.getConf());
					
					ToastUtils.showToast(mContext, sb.toString());
				}
			} else {
				try {
					text = resultParser.getInput();
					type = "Cloud";
					
					if (isToastAsr) {
						StringBuilder sb = new StringBuilder();
						sb.append("云端语义")
						  .append("\n")
						  .append("input: ")
						  .append(resultParser.getInput())
						  .append("\n")
						  .append(resultParser.getSemantics().toString(4));
						
						ToastUtils.showToast(mContext, sb.toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			Map<String, String> segmentation = new HashMap<String, String>();
			segmentation.put("result", text);
			segmentation.put("type", type);
			segmentation.put("domain", DomainViewTask.getDomain());
			segmentation.put("action", DomainViewTask.getAction());
			// Reports the recognised text, its source type and the current domain and action
			// through CountlyTracker before the task sees the result.
			CountlyTracker.reportEventWithParams(EventNameMapper.buildEvent("AsrResult", null), segmentation);
			
			SdsTask task = getSdsTaskByType(SdsTask.TASK_ASR);
			if (task != null) {
				task.onEvent(new AsrEvent(0, results, UIAction.InputType.INPUT_VOICE.getName()));

				// For a CommAsrTask, a result is logged only when the parser's eof value is 1. For
				// any other task, every result is logged.
				if (task instanceof CommAsrTask) {
					if (resultParser.getEof() == 1) {
						AILog.i(TAG, "onResults:" + results.getResultObject().toString(), LogLevel.RELEASE);
					}
				} else {
					AILog.i(TAG, "onResults:" + results.getResultObject().toString(), LogLevel.RELEASE);
				}
			}
		}

		/**
		 * Passes the level to the task on every callback and does nothing when no task is
		 * registered.
		 */
		@Override
		public void onRmsChanged(float rmsdB) {
			SdsTask task = getSdsTaskByType(SdsTask.TASK_ASR);
			if (task != null) {
				task.onEvent(new AsrEvent(3, rmsdB, UIAction.InputType.INPUT_VOICE.getName()));
			}
		}
		
		@Override
		public void onRecorderStopped() {
			AILog.d(TAG, "onRecorderStopped()", LogLevel.RELEASE);
		}
		
		/**
		 * The flag is set even when no task is registered. A task added later in the same session
		 * therefore never receives this session's end-of-speech event.
		 */
		private void notifyEndOfSpeech() {
			SdsTask task = getSdsTaskByType(SdsTask.TASK_ASR);
			if (!endOfSpeechSent) {
				endOfSpeechSent = true;
				
				if (task != null) {
					task.onEvent(new AsrEvent(2, null, UIAction.InputType.INPUT_VOICE.getName()));
					AILog.i(TAG, "send END_OF_SPEECH Event", LogLevel.RELEASE);

				} else {
					AILog.w(TAG, "onEndOfSpeech(), task == null.", LogLevel.RELEASE);
				}
			}
		}
	}
	
	/**
	 * Unlike the ASR listener, a missing-grammar error here triggers no rebuild, only a toast.
	 */
	private class WakeupEventListener implements WakeupListener {
		@Override
		public void onError(AIError error) {
			AILog.i(TAG, "error:" + error.toString(), LogLevel.RELEASE);

			SdsTask task = getSdsTaskByType(2);
			if (task != null) {
				task.notifyError(error);
			}
			
			if (error.getErrId() == AIError.ERR_GRAM_FILE_NOT_EXIST) {
				ToastUtils.showToast(mContext, "尝试复用上个账户创建唤醒引擎失败.");
			}
		}

		@Override
		public void onWakeup(double confidence, int wordId,
				String business, AIResult results) {
			// All spaces are removed from the reported word, so for example "a b" becomes "ab",
			// and that compact form is what the task receives.
			String words = business.replaceAll(" ", "");
			AILog.d(TAG, "conf:" + confidence + " wakeupWord:" + words, LogLevel.RELEASE);

			SdsTask task = getSdsTaskByType(2);
			if (task != null) {
				task.onEvent(new TaskPayload(0, new WakeupResult(words, results), UIAction.InputType.INPUT_VOICE.getName()));
			}
		}

		@Override
		public void onWakeupStarted() {
			SdsTask task = getSdsTaskByType(2);
			if (task != null) {
				AILog.d(TAG, "onWakeupStarted", LogLevel.RELEASE);
				Log.i("StartTimeCount", "onWakeupStarted()");
				task.onEvent(new TaskPayload(1, null, UIAction.InputType.INPUT_VOICE.getName()));
			}
		}

		@Override
		public void onWakeupStopped() {
			SdsTask task = getSdsTaskByType(2);
			if (task != null) {
				AILog.d(TAG, "onWakeupStopped", LogLevel.RELEASE);
				task.onEvent(new TaskPayload(2, null, UIAction.InputType.INPUT_VOICE.getName()));
			}
		}
	}
	
	/**
	 * Because the handler is bound to the main looper, delayed starts always run on the main
	 * thread, whichever thread called the start method.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	
	interface BeepSoundCallback {
		void execute();
	}
	
	/**
	 * Cancelling first leaves at most one pending start. Example: a car start followed 100 ms
	 * later by a mix start drops the car start, and only the mix start runs 150 ms after its own
	 * call.
	 */
	private void startBeepSoundRunnable(BeepSoundCallback callback, int delayMillis) {
		cancleBeepSoundRunnable();
		
		mBeepSoundRunnable = new BeepSoundRunnable(callback);
		mHandler.postDelayed(mBeepSoundRunnable, delayMillis);
		
		AILog.d(TAG, "cancleBeepSoundRunnable", LogLevel.RELEASE);
	}
	
	/**
	 * Nulls the field after removing the post, so repeated stop or cancel calls do nothing once
	 * nothing is pending.
	 */
	private void cancleBeepSoundRunnable() {
		if (mBeepSoundRunnable != null) {
			mHandler.removeCallbacks(mBeepSoundRunnable);
			
			mBeepSoundRunnable = null;
			
			AILog.d(TAG, "cancleBeepSoundRunnable", LogLevel.RELEASE);
		}
	}
	
	/**
	 * After the runnable has run, this still refers to it until the next start or cancel, and
	 * removing an already-run post has no effect.
	 */
	private BeepSoundRunnable mBeepSoundRunnable = null;
	class BeepSoundRunnable implements Runnable {
		private BeepSoundCallback callback;
		
		/**
		 * The prompt plays when the runnable is constructed, that is immediately when a start
		 * method is called, while the listening callback runs only after the delay.
		 */
		public BeepSoundRunnable(BeepSoundCallback callback) {
			this.callback = callback;
			
			if (ResourceManager.getInstance().isPromptEnabled()) {
				ResourceManager.getInstance().playPrompt(1004);
			}
			
			AILog.i(TAG, "播报叮咚提示音开始...", LogLevel.RELEASE);
		}
		
		@Override
		public void run() {
			if (callback != null) {
				callback.execute();
			}
			
			AILog.i(TAG, "播报叮咚提示音结束...", LogLevel.RELEASE);
		}
	}
	
	/**
	 * Payload for the wakeup task's event, carrying the space-stripped wake word together with the
	 * raw engine result.
	 */
	public static class WakeupResult{
		private String text;
		private AIResult result;
		public WakeupResult(String text, AIResult result) {
			this.text = text;
			this.result = result;
		}
		public String getText() {
			return text;
		}
		public AIResult getResult() {
			return result;
		}
	}

}
