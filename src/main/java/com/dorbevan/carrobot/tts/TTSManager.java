/*
 * Plays speech items one at a time from per-priority queues, where a smaller priority number
 * outranks a larger one. speak, speakQueue, stop and clear post events to TtsHandler on a private
 * HandlerThread. The handler appends items to a TtsChannel, starts the head of the best queue
 * through TtsClient or the WeChat audio player, and pre-empts, holds or discards lower-priority
 * queues. Playback callbacks come back as READY, COMPLETE and ERROR events carrying the item's
 * hashCode as utterance id; they are matched against currentTtsInfo before the queue advances.
 * init must run before the other calls, and release stops the thread before dropping all queues.
 */
package com.dorbevan.carrobot.tts;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.quavador.AIError;
import com.quavador.aiserver.tts.client.TtsClient;
import com.quavador.aiserver.tts.client.TtsListener;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.AITimer;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.bean.WeChatIncomingMsgInfo;
import com.dorbevan.carrobot.event.TtsEvent;
import com.dorbevan.carrobot.sds.task.SdsTask;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.sds.uiaction.UIActionDispatcher;
import com.dorbevan.carrobot.tts.bean.TTSInfo;
import com.dorbevan.carrobot.tts.bean.WeChatTTSInfo;
import com.dorbevan.carrobot.wechat.utils.WcAudioPlayManager;
import com.dorbevan.util.PrefHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class TTSManager {
	private static final String TAG = TtsTimerTask.class.getName();

	private static final int MAX_PRIORITY = TTSInfo.TTSType.MaxType.getPriority();

	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully constructed
	 * instance.
	 */
	private static volatile TTSManager instance;
	
	private Context context;
	private TtsClient ttsClient;
	WeChatAudioListener wechatListener;
	private boolean recording;

	private static enum TTSState {
		ST_IDLE, ST_REQING, ST_PLAYING,
		ST_COMPLETE,
	}
	
	private static enum TtsFsmEvent {
		EVT_SPEAK(0x0001), 
		EVT_SPEAK_LIST(0x0002), 
		EVT_STOP(0x0003), 
		EVT_READY(0x0004), 
		EVT_COMPLETE(0x0005), 
		EVT_ERROR(0x0006), 
		EVT_CLEAR(0x0007), 
		EVT_MAX(0x00064);
		
		private int value;
		
		private TtsFsmEvent(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
		
		/**
		 * Maps a Message.what code back to its constant by linear search, and returns null for a
		 * code that no constant has.
		 */
		public static TtsFsmEvent getEvent(int value) {
			for (TtsFsmEvent evt : TtsFsmEvent.values()) {
				if (evt.getValue() == value) {
					return evt;
				}
			}
			return null;
		}
	}

	/**
	 * Queues keyed by priority number; getOrCreateChannel creates each one lazily, and it is kept
	 * until clearChannels.
	 */
	private SparseArray<TtsChannel> channels;

	private TtsChannel currentChannel; // 当前正在播放channel
	private TTSInfo currentTtsInfo; // 当前正在播放的TTS信息
	private AITimer timer;

	/**
	 * Created in init without a looper argument, so it is bound to the looper of the thread
	 * calling init; listener callbacks run there rather than on the handler thread.
	 */
	private Handler mainHandler;
	

	private final int channelCap = 9;

	/**
	 * Queue and current-item changes made through events run one at a time on this handler's
	 * looper.
	 */
	private TtsHandler handler;
	HandlerThread handlerThread;

	public TTSManager() {
	}

	public static TTSManager getInstance() {
		if (null == instance) {
			synchronized (TTSManager.class) {
				if (null == instance) {
					instance = new TTSManager();
				}
			}
		}
		return instance;
	}

	/**
	 * 初始化TTS模块
	 * @param context 应用程序上下文
	 */
	public void init(final Context context) {
		AILog.i("TTSManager", "init()", LogLevel.RELEASE);
		this.context = context;

		this.timer = AITimer.getInstance();
		channels = new SparseArray<TtsChannel>();
		recording = PrefHelper.isCutAudioLoaded(LauncherApplication.getInstance());
		
		TtsClientListener l = new TtsClientListener();
		// The CommType channel is created right after the client because getOrCreateChannel
		// returns null while ttsClient is null.
		ttsClient = TtsClient.createTtsClient(this.context, 2, l);
		// 初始化的时候需要初始化通信channel
		getOrCreateChannel(TTSInfo.TTSType.CommType.getPriority());
		
		wechatListener = new WeChatAudioListener();
		WcAudioPlayManager.getInstance().addListener(wechatListener);
		
		currentTtsInfo = null;
		currentChannel = null;

		// The handler thread starts last; until then handler is null, so sendEvent only logs and
		// drops events.
		handlerThread = new HandlerThread("TTSManager-Thread");
		handlerThread.start();
		handler = new TtsHandler(handlerThread.getLooper());
		mainHandler = new Handler();
	}

	/**
	 * 停止所有TTS播放，退出
	 */
	public void release() {
		AILog.d("TTSManager", "release", LogLevel.RELEASE);
		// The looper is quit and the thread joined before the queues are cleared, so no event
		// handling runs against the channels while they are emptied. Setting handler to null makes
		// later sendEvent calls log instead of posting.
		if (null != handlerThread) {
			if (null != handlerThread.getLooper()) {
				handlerThread.getLooper().quit();
			}
			handler = null;
			try {
				handlerThread.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag and carries on releasing.
				Thread.currentThread().interrupt();
			}
		}
		clearChannels();
		releaseTtsClient();
	}

	private void sendEvent(final TtsFsmEvent evt, final int channelPriority, Object obj) {
		if (null != this.handler) {
			// what holds the event code, arg1 the channel priority and obj the item, list or
			// utterance id. The overloads below default the priority to 0 and obj to null.
			Message msg = this.handler.obtainMessage(evt.getValue(), channelPriority, 0, obj);
			msg.sendToTarget();
		} else {
			AILog.e("TTSManager", "sendEvent(), mHandler is null");
		}
	}
	
	private void sendEvent(final TtsFsmEvent evt, final int channelPriority) {
		sendEvent(evt, channelPriority, null);
	}
	
	private void sendEvent(final TtsFsmEvent evt, final Object obj) {
		sendEvent(evt, 0, obj);
	}
	
	private void sendEvent(final TtsFsmEvent evt) {
		sendEvent(evt, 0, null);
	}


	private boolean isStale(TTSInfo curTtsInfo, String ttsInfoObj) {
		// Example: startSpeak sends utteranceId "12345" for an item whose hashCode is 12345. A
		// callback with "12345" passes. A callback for an item replaced since then, or one with a
		// null or empty id, is stale.
		if(null == curTtsInfo || TextUtils.isEmpty(ttsInfoObj) || ttsInfoObj.compareTo("" + curTtsInfo.hashCode()) != 0) { // 回调的utteranceId不等于hashCode，过滤掉
			return true;
		}
		return false;
	}
	
	private boolean isSameChannel(TtsChannel chan1, TtsChannel chan2) {
		if(null == chan1 || null == chan2) {
			return false;
		}
		// Distinct objects with the same priority still count as the same channel, and the
		// mismatch is logged.
		if(chan1 == chan2 || chan1.getPriority() == chan2.getPriority()) {
			if(chan1 != chan2) {
				AILog.e("TTSManager", "checkChannelEqual(), chan1:" + chan1 + ", chan2:" + chan2 + " equal!?");
			}
			return true;
		} 
		return false;
	}


	private int compareChannelPriority(TtsChannel chan1, TtsChannel chan2) {
		if(null != chan1 && null != chan2) {
			// Returns 1 when chan1 has the smaller priority number (it outranks chan2), 0 when the
			// numbers are equal and -1 otherwise. For example, priorities 1 vs 3 give 1 and 3 vs 1
			// give -1. A null argument also yields 1.
			if(chan1.getPriority() >= chan2.getPriority()) {
				return (chan1.getPriority() == chan2.getPriority()) ? 0 : -1;
			}
		}
		return 1;
	}
	
	private boolean canDelayChannel(TtsChannel chan) {
		// Decides whether an outranked channel keeps its queue to play later (true) or has it
		// discarded (false), using TTSInfo's rules for the priority.
		return TTSInfo.isSupportedPriority(chan.getPriority());
	}


	private void notifyError(TTSInfo ttsInfo) {
		final TTSInfo.Listener l = ttsInfo.getListener();
		if (null != l) {
			// The listener is read before posting, so a later setListener(null) does not cancel a
			// call that has already been posted.
			mainHandler.post(new Runnable() {
				public void run() {
					l.onError();
				}
			});
		}
	}

	private void notifyComplete(TTSInfo ttsInfo) {
		final TTSInfo.Listener l = ttsInfo.getListener();
		if (null != l) {
			mainHandler.post(new Runnable() {
				public void run() {
					l.onComplete();
				}
			});
		}
	}


	private TtsChannel getOrCreateChannel(int priority) {
		TTSInfo.TTSType ttsType = TTSInfo.TTSType.getTTSType(priority);
		TtsChannel chan = channels.get(priority);
		// Returns null only when no channel exists for this priority and ttsClient is null, as
		// after release; callers check for it.
		if (null != ttsClient && chan == null) {
			chan = new TtsChannel();
			chan.setType(ttsType);
			chan.setPriority(priority);
			chan.setInfos(new ArrayList<TTSInfo>());
			chan.setClient(ttsClient);
			channels.put(priority, chan);
			AILog.d("TTSManager", "getTtsChannel(), new channel priority:" + priority);
		}
		return chan;
	}


	private TtsChannel findPlayableChannel() {
		TtsChannel nextChannel = null;
		// Scans priorities 1 up to MAX_PRIORITY - 1 and returns the first channel with a queued
		// item, or null when none has one.
		for (int priority = 1; priority < MAX_PRIORITY; priority++) { // 从高优先级开始找
			TtsChannel channel = channels.get(priority);
			if (null != channel && channel.peekInfo() != null) {
				nextChannel = channel;
				break;
			}
		}
		return nextChannel;
	}
	

	private void discardChannel(TtsChannel channel) {
		AILog.d("TTSManager", "clearAllTtsInfo(), channel:" + channel, LogLevel.RELEASE);
		List<TTSInfo> infos = channel.getInfos();
		// Each discarded item goes through finishTtsInfo, so its task and listener still hear of
		// completion when its state allows it.
		for (TTSInfo i : infos) {
			finishTtsInfo(i);
		}
		infos.clear();
	}
	


	
	/**
	 * The playing item stays at the head of its queue until it completes or fails, so this also
	 * returns true while something is playing.
	 */
	public boolean hasPendingSpeech(){
		for(int i = 0; i < channels.size(); i ++) {
			List<TTSInfo> infos = channels.valueAt(i).getInfos();
			if(null != infos && infos.size() > 0) {
				return true;
			}
		}
		return false;
	}

	private void releaseTtsClient() {
		if (null != ttsClient) {
			ttsClient.shutup();
			ttsClient.destroy();
			ttsClient = null;
		}

		WcAudioPlayManager.getInstance().removeListener(wechatListener);
		WcAudioPlayManager.getInstance().release();
	}
	
	
	private void clearChannels() {
		if (null != channels) {
			for (int i = 0; i < channels.size(); i++) {
				TtsChannel channel = channels.valueAt(i);
				if(channel != null) {
					// Only the head item's listener is removed. The queues are then emptied
					// without finishTtsInfo, so queued items get no completion callbacks.
					TTSInfo info = channel.peekInfo();
					if (null != info) {
						info.setListener(null);
					}
					channel.getInfos().clear();
				}
			}
			channels.clear();
		}
	}


	private class TtsHandler extends Handler {
		public TtsHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			TtsFsmEvent evt = TtsFsmEvent.getEvent(msg.what);
			AILog.d("TTSManager", "handleMessage(), evt:" + evt);
			switch (evt) {
			case EVT_SPEAK:
				int priority = msg.arg1;
				TTSInfo speakTtsInfo = (TTSInfo) msg.obj;
				TtsChannel speakChannel = getOrCreateChannel(priority);

				AILog.d("TTSManager", "EVT_SPEAK, mCurChannel:" + currentChannel + ", speakChannel:" + speakChannel + ", speakTtsInfo:" + speakTtsInfo, LogLevel.RELEASE);
				if (null == speakChannel) {
					AILog.e("TTSManager", "speakChannel is null !!");
				} else {
					// A null item means "play the next queued item"; EVT_SPEAK_LIST, EVT_STOP,
					// EVT_CLEAR, EVT_COMPLETE and EVT_ERROR all send EVT_SPEAK this way.
					if (null == speakTtsInfo) {
						speakTtsInfo = speakChannel.peekInfo();
					} else {
						speakChannel.addInfo(speakTtsInfo);
					}
					
					// When the named channel is empty, this falls back to the highest-priority
					// channel with anything queued, so stopping or finishing a channel resumes
					// held lower-priority items.
					if (null == speakTtsInfo) {
						TtsChannel nextChannel = findPlayableChannel();
						if (null == nextChannel) {
							AILog.i("TTSManager", "There's no tts to play(no speakTtsInfo and no channel).");
							break;
						}
						speakChannel = nextChannel;

						speakTtsInfo = speakChannel.peekInfo();
					}
					
					// Example with current priority 3: a priority-1 item pre-empts it. Another
					// priority-3 item waits in its queue until EVT_COMPLETE moves the channel on.
					// A priority-5 item is held if its channel can be delayed; otherwise its whole
					// queue is discarded.
					if(null == currentChannel) {
						startSpeak(speakChannel, speakTtsInfo);
						
					} else if(compareChannelPriority(speakChannel, currentChannel) > 0) { //高优先级覆盖低优先级
						// Passing false keeps the interrupted queue, head item included, when its
						// channel can be delayed, so that item is restarted from its beginning
						// later.
						interruptSpeak(false);  // 停止播放，清空低优先级队列
						startSpeak(speakChannel, speakTtsInfo);
					} else if(compareChannelPriority(speakChannel, currentChannel) == 0) {
						// do nothing
					} else if(!canDelayChannel(speakChannel)) {
						AILog.d("TTSManager", "low priority channel, discard ttsInfo");
						discardChannel(speakChannel);
					} else {
						AILog.d("TTSManager", "low priority delay to speak");
						// do nothing
					}
					
					
				}
				break;

			case EVT_SPEAK_LIST: {
				List<TTSInfo> infoList = (List<TTSInfo>) msg.obj;
				if (null == infoList || infoList.size() <= 0) {
					AILog.e("TTSManager", "startCommSpeakQueue(), infoQueue is null");
				} else {
					// The whole list goes into the channel of its first item's type, whatever the
					// types of the other items.
					int prio = infoList.get(0).getType().getPriority();
					final TtsChannel chan = getOrCreateChannel(prio);
					List<TTSInfo> infos = chan.getInfos();
					infos.addAll(infoList);
					// Sent without an item so the channel's head is peeked; posting rather than
					// calling directly keeps events in order.
					sendEvent(TtsFsmEvent.EVT_SPEAK, prio);
				}
			}
			break;

			case EVT_STOP:
				int stopPriority = msg.arg1;
				TtsChannel stopChannel = getOrCreateChannel(stopPriority);
				AILog.d("TTSManager", "EVT_STOP, mCurChannel:" + currentChannel);
				// Only the playing channel is stopped: its whole queue is discarded, and EVT_SPEAK
				// then moves on to any other queued channel. Stopping an idle priority does
				// nothing beyond creating its empty channel.
				if (isSameChannel(stopChannel, currentChannel)) {
					interruptSpeak(true);
					sendEvent(TtsFsmEvent.EVT_SPEAK, stopPriority);
				} else {
					AILog.i("TTSManager", "EVT_STOP ignore, stopChannel:" + stopChannel + ", mCurChannel:" + currentChannel);
				}
				break;

			case EVT_CLEAR:
				int clearPrio = msg.arg1;
				TtsChannel clearChannel = getOrCreateChannel(clearPrio);
				if(null != clearChannel) {
					AILog.d("TTSManager", "EVT_CLEAR, mCurChannel:" + currentChannel + ", clearChannel:" + clearChannel, LogLevel.RELEASE);
					// Clearing the playing channel works like EVT_STOP; clearing any other channel
					// empties its queue without touching playback.
					if(isSameChannel(clearChannel, currentChannel)) {
						interruptSpeak(true);
						sendEvent(TtsFsmEvent.EVT_SPEAK, clearPrio);
					} else {
						discardChannel(clearChannel);
					}
				}
				break;

			case EVT_READY:
				if (null != currentChannel) {
					String readyTtsInfoObj  = (String)msg.obj;
					// Acted on only while a channel is current and the id matches currentTtsInfo.
					// After interruptSpeak, currentChannel is null, so late callbacks for the
					// silenced utterance are dropped.
					if (!isStale(currentTtsInfo, readyTtsInfoObj)) {
						notifyReady(currentTtsInfo);
					} else {
						AILog.w("TTSManager", "EVT_READY ignore, readyTtsInfoObj:" + readyTtsInfoObj + ", curTtsInfo:" + currentTtsInfo, LogLevel.RELEASE);
					}
				}
				break;

			case EVT_COMPLETE: {
				if (null != currentChannel) {
					String completeTtsInfoObj = (String)msg.obj;
					if (!isStale(currentTtsInfo, completeTtsInfoObj)) {
						TtsChannel chan = currentChannel;
						// The finished head is removed and currentChannel cleared before EVT_SPEAK
						// is posted, so that event starts the following item instead of meeting a
						// busy channel.
						chan.pollInfo();
						finishTtsInfo(currentTtsInfo);
						priority = chan.getPriority();
						currentChannel = null;
						sendEvent(TtsFsmEvent.EVT_SPEAK, priority);
					} else {
						AILog.w("TTSManager", "EVT_COMPLETE ignore, completeTtsInfoObj:" + completeTtsInfoObj + ", curTtsInfo:" + currentTtsInfo, LogLevel.RELEASE);
					}
				}	
			}
				break;

			case EVT_ERROR: {
				// An error naming another utterance is ignored; any other error while a channel is
				// current drops its head item and moves on.
				Object[] errorArgs = (Object[]) msg.obj;
				String errorUtteranceId = (String) errorArgs[0];
				if (null != currentChannel && (TextUtils.isEmpty(errorUtteranceId) || !isStale(currentTtsInfo, errorUtteranceId))) {
					AIError error = (AIError) errorArgs[1];
					TtsChannel chan = currentChannel;
					chan.pollInfo();
					handleError(currentTtsInfo, error);
					priority = chan.getPriority();
					currentChannel = null;
					sendEvent(TtsFsmEvent.EVT_SPEAK, priority);
				}	
			}
			break;
			
			default:
				break;

			}
		}
	}

	private void notifyReady(TTSInfo ttsInfo) {
		// Posts a non-final TtsEvent (false), only for items in the idle or playing state.
		if (ttsInfo != null && (ttsInfo.isIdle() || ttsInfo.isPlaying())) {
			AILog.v("TTSManager", "===>ttsInfoReady(): " + ttsInfo, LogLevel.RELEASE);
			EventBus.getDefault().post(new TtsEvent(ttsInfo.getType(), false));
		}
	}
	
	private void finishTtsInfo(TTSInfo ttsInfo) {
		AILog.d("TTSManager", "ttsInfoComplete(), ttsInfo:" + ttsInfo);
		// The task, the listener and a final TtsEvent (true) are notified only for items in the
		// idle or completed state; items in other states are only logged.
		if(ttsInfo != null && (ttsInfo.isIdle() || ttsInfo.isCompleted())) {
			SdsTask task = ttsInfo.getTask();
			if (null != task) {
				task.notifyComplete();
			}
			notifyComplete(ttsInfo);
			EventBus.getDefault().post(
					new TtsEvent(ttsInfo.getType(), true));
			AILog.i("TTSManager", "onComplete(), ttsInfo: " + ttsInfo + " <=== ", LogLevel.RELEASE);
		} else {
			AILog.e("TTSManager", "onComplete(), CommonTtsInfo is NULL", LogLevel.RELEASE);
		}
	}

	private void handleError(TTSInfo ttsInfo, AIError error) {
		// Unlike finishTtsInfo, this reports an item in any state, and its TtsEvent is final
		// (true).
		if(ttsInfo != null) {
			SdsTask task = ttsInfo.getTask();
			if (null != task) {
				task.notifyError(error);
			}
			notifyError(ttsInfo);
			AILog.e("TTSManager", "onError:" + ttsInfo + " <=== ");
			EventBus.getDefault()
					.post(new TtsEvent(ttsInfo.getType(), true));
		} else {
			AILog.e("TTSManager", "onError, CommonTtsInfo is NULL");
		}
	}


	/**
	 * FIFO queue for one priority. The head is the item playing or next to play; it stays in the
	 * list while it plays and leaves only through pollInfo on completion or error, or through a
	 * discard.
	 */
	private class TtsChannel {
		private List<TTSInfo> infos; // 按顺序播放的TTS信息
		private TTSInfo.TTSType type;
		private int priority;
		private TtsClient client;

		
		public void setType(TTSInfo.TTSType type) {
			this.type = type;
		}


		public TtsClient getClient() {
			return client;
		}

		public void setClient(TtsClient client) {
			this.client = client;
		}


		public void addInfo(TTSInfo info) {
			this.infos.add(info);
		}
		
		public TTSInfo peekInfo() {
			return infos.size() > 0 ? infos.get(0) : null;
		}

		public TTSInfo pollInfo() {
			return infos.size() > 0 ? infos.remove(0) : null;
		}

		public List<TTSInfo> getInfos() {
			return infos;
		}

		public void setInfos(List<TTSInfo> infos) {
			this.infos = infos;
		}


		public int getPriority() {
			return priority;
		}

		public void setPriority(int priority) {
			this.priority = priority;
		}
		

		@Override
		public String toString() {
			return "priority:" + priority;
		}
	}

	private void startSpeak(TtsChannel speakChannel, TTSInfo speakTtsInfo) {
		// The current channel and item are set before speaking, so callbacks for this utterance
		// pass isStale.
		currentChannel = speakChannel;
		currentTtsInfo = speakTtsInfo;

		AILog.d("TTSManager", "speak(), obj:" + speakTtsInfo.hashCode() + " ttsInfo:" + speakTtsInfo);

		// WeChat audio messages are played by WcAudioPlayManager from refText; WeChatAudioListener
		// reports their completion with this item's hashCode.
		if (speakTtsInfo instanceof WeChatTTSInfo) {
			WeChatTTSInfo weChatTtsInfo = (WeChatTTSInfo) speakTtsInfo;
			WeChatIncomingMsgInfo msgInfo = weChatTtsInfo.getMsgInfo();
			if (null != msgInfo && msgInfo.isAudio()) {
				WcAudioPlayManager.getInstance().play(weChatTtsInfo.getRefText());
				AILog.i("TTSManager", "startWeChatAudioSpeak " + speakTtsInfo);
				return;
			}
		}

		String texStr = speakTtsInfo.getRefText();
		Bundle para = new Bundle();
		para.putString("refText", texStr);
		// This hashCode string is the utterance id that isStale later compares callbacks against.
		para.putString("utteranceId", "" + speakTtsInfo.hashCode());
		para.putFloat("speechRate", 0.875f);
		para.putInt("streamType", AudioManager.STREAM_MUSIC);

		if (null != ttsClient) {
			ttsClient.speak(para);
		} else {
			AILog.e("TTSManager", "speak(), mTtsClient is null");
		}
	}

	public void setDuckVolume(boolean duck){
		// No effect when the client has not been created yet or has been released.
		if (ttsClient != null) {
			if(duck){
				ttsClient.setupVolume(0, 0);
			}else{
				ttsClient.setupVolume(1, 0);
			}
			AILog.d("TTSManager", "onRecorder low:"+duck);
		}
	}

	private void interruptSpeak(boolean stopFac) {
		AILog.i("TTSManager", "interruptSpeak(), channel:" + currentChannel);
		if(null != currentChannel) {
			// stopFac true always drops the current queue; false drops it only when the channel
			// cannot be delayed.
			if(stopFac || !canDelayChannel(currentChannel)) {
				discardChannel(currentChannel);
			}

			// Both players are told to stop, since either may be playing. currentTtsInfo stays
			// set, but clearing currentChannel makes late callbacks be ignored.
			WcAudioPlayManager.getInstance().stop();
			currentChannel.getClient().shutup();
			currentChannel = null;
		}
	}
	
	/**
	 * 按{@link TTSInfo}的优先级播放TTS
	 * @param ttsInfo
	 */
	public void speak(TTSInfo ttsInfo) {
			// Posts the item to the handler thread, then dispatches its text to the mic view right
			// away on the caller's thread, whether the item plays now, waits or is later
			// discarded.
			sendEvent(TtsFsmEvent.EVT_SPEAK, ttsInfo.getType().getPriority(), ttsInfo);
			if(!TextUtils.isEmpty(ttsInfo.getRefText())){
				UIAction action = new UIAction();
				action.setViewType( UIAction.ViewType.VIEW_MIC);
				action.setViewAction( UIAction.ViewAction.VIEW_ACTION_TTS );
				action.setOutput( ttsInfo.getRefText() );
				UIActionDispatcher.getInstance().dispatch( null, action );
			}
	}
	
	
	
	/**
	 * 停止某个优先级的TTS内容
	 * @param argType
	 */
	public void stop(TTSInfo.TTSType argType) {
		sendEvent(TtsFsmEvent.EVT_STOP, argType.getPriority());
	}

	
	/**
	 * 按顺序播放队列中的TTS,最后一条完成后调用listener
	 * @param infoQueue
	 * @param listener
	 */
	public void speakQueue(final List<TTSInfo> infoQueue, TTSInfo.Listener listener) {
		// Null or empty lists, and lists whose last element is null, are ignored, because the
		// listener is attached to the last element.
		if (null == infoQueue || (infoQueue.size() <= 0 || infoQueue.get(infoQueue.size() - 1) == null)) {
			return;
		}

		AILog.d("TTSManager", "startCommSpeakQueue(), infoQueue:" + infoQueue.size());

		if (infoQueue.size() >= 2) {
			for (TTSInfo i : infoQueue) {
				i.setState(2);// 设置播报状态为播报中,防止中途停止主动回调
			}
			infoQueue.get(0).setState(TTSInfo.STATE_ING);
			infoQueue.get(infoQueue.size() - 1).setState(TTSInfo.STATE_DONE);
		}

		// 设置最后一条音频的完成回调
		infoQueue.get(infoQueue.size() - 1).setListener(listener);

		sendEvent(TtsFsmEvent.EVT_SPEAK_LIST, infoQueue);
	}

	/**
	 * 清除某个优先级TTS播放队列
	 * @param argType
	 */
	public void clear(TTSInfo.TTSType argType) {
		sendEvent(TtsFsmEvent.EVT_CLEAR, argType.getPriority());
	}
	
	
	/**
	 * 估算TTS播放时长
	 * @param src
	 * @return
	 */
	public int estimateDuration(String src) {
		// Example: 30 characters give 30 * 35 * 1000 / 150 = 7000.
		return (int) (src.length() * 35 * 1000 / 150f);
	}

	// 到时后停止当前TTS所在优先级的播放
	private class TtsTimerTask extends TimerTask {
		TTSManager manager;

		@Override
		public void run() {
			AILog.d("TTSManager", "TtsTimerTask, run()");
			if (manager.currentTtsInfo != null) {
				manager.sendEvent(TtsFsmEvent.EVT_STOP, manager.currentTtsInfo.getType().getPriority());
			}
		}
	}
	
	private class TtsClientListener implements TtsListener {

		public void onReady(String utteranceId) {
			AILog.i("TTSManager", "onReady(), utteranceId:" + utteranceId, LogLevel.RELEASE);
			// Forwarded as an event rather than handled here, so that state changes stay on the
			// handler thread.
			sendEvent(TtsFsmEvent.EVT_READY, utteranceId);
		}

		public void onUtteranceCompleted(String utteranceId) {
			AILog.i("TTSManager", "onUtteranceCompleted(), utteranceId:" + utteranceId, LogLevel.RELEASE);
			sendEvent(TtsFsmEvent.EVT_COMPLETE, utteranceId);
		}

		public void onError(String utteranceId, AIError error) {
			AILog.i("TTSManager", "utteranceId:" + utteranceId + " has occured an error:" + error.toString());
			sendEvent(TtsFsmEvent.EVT_ERROR, new Object[] { utteranceId, error });
		}

	}

	private class WeChatAudioListener implements WcAudioPlayManager.PlayListener {
		@Override
		public void onPlayComplete() {
			AILog.i("TTSManager", "WeChatAudio has completed", LogLevel.RELEASE);
			if (currentTtsInfo != null) {
				// Uses the current item's hashCode as the id, the same one startSpeak assigns, so
				// this completion matches the WeChat item started last.
				sendEvent(TtsFsmEvent.EVT_COMPLETE, "" + currentTtsInfo.hashCode());
			}
		}

		@Override
		public void onPlayReady() {
			AILog.i("TTSManager", "WeChatAudio is ready to play");
			sendEvent(TtsFsmEvent.EVT_READY);
		}
	}

}
