/*
 * Drives FM and music playback as an event-driven state machine on the main looper: callers post
 * FMEvent messages through sendEvent, and FmHandler moves mState between the FMState values,
 * fetching lists from MusicContent and playing the head of mDataList through PlayerManager.
 * Responses from MusicContent come back through mFmMusicCallback and player callbacks through
 * KaolaAudioNotify; both turn into further events, so all state changes happen serially on one
 * thread. Each state change goes through transferState, which stops the old state's timeout before
 * starting the new one. Listener notifications go out through InnerListener, which calls every
 * registered FmStateListener by reflection, while TTS queues, ducking and muting adjust the player
 * volume.
 */
package com.dorbevan.carrobot.ui.fm;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.AITimer;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.aibase.phone.MemoryRecycleUtils;
import com.dorbevan.aibase.phone.NetworkStateUtil;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.countly.EventNameMapper;
import com.dorbevan.carrobot.fm.FmPreferences;
import com.dorbevan.carrobot.fm.MusicContent;
import com.dorbevan.carrobot.fm.bean.BaseMusicInfo;
import com.dorbevan.carrobot.fm.bean.RemoteMusicInfo;
import com.dorbevan.carrobot.fm.player.BasePlayer;
import com.dorbevan.carrobot.fm.player.PlayerManager;
import com.dorbevan.carrobot.kaola.fm.CategoryMapper;
import com.dorbevan.carrobot.kaola.fm.SndRecvQueue;
import com.dorbevan.carrobot.model.LocalMusicData;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.FmTTSInfo;
import com.dorbevan.carrobot.tts.bean.TTSInfo;
import com.dorbevan.carrobot.tts.bean.TipTTSInfo;
import com.dorbevan.util.PrefHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class FmStateMachine {
	/**
	 * Event codes carried as Message.what; the numbers are not contiguous, so values such as 12 or
	 * 13 match no constant.
	 */
	public enum FMEvent {
		
		FM_INIT(0),
		
		FM_REQ_AUDIO_INFO(1),
		
		FM_RECV_AUDIO_INFO(2),
		
		FM_REQ_AUDIO(3),
		
		FM_GOT_AUDIO(4),
		
		FM_START_PLAY(5),
		
		FM_PLAY_ORDER(6),
		
		FM_USR_PLAY(7),
		
		FM_USR_PAUSE(8),
		
		FM_USR_RESUME(9),
		
		FM_USR_NEXT_SONG(10),
		
		FM_USR_NEXT_RADIO(11),
		
		FM_INIT_AND_PLAY(14),

        FM_CHANGE_PLAY_MODE(15),

		FM_NO_LIST(95),
		
		FM_PLAY_PROC(97),
		
		FM_ERROR(98),
		
		FM_MAX_EVENT(100);
		
		int value;
		
		FMEvent(int value) {
			this.value = value;
		}
		
		public int getValue(){
			return this.value;
		}
		
		/**
		 * Linear scan over all constants; returns null when no constant has the given value.
		 */
		public static FMEvent getEventByValue(int value){
			FMEvent event = null;
			
			for(FMEvent ev : FMEvent.values()){
				if(value == ev.getValue()){
					event = ev;
					break;
				}
			}
			
			return event;
		}
	};

	/**
	 * Cleared while channel or search TTS queued by setTTSString is still speaking; the player's
	 * onReady waits for it to become true before starting audio.
	 */
	public boolean isTTSFinish = true;

	/**
	 * When set, play, pause and resume call setLowVolume(true) after the player call, so audio
	 * started during TTS goes through the ducking logic.
	 */
	public boolean isTTSRunning = false;

	public boolean isSdsPause = false; //判断语音是否让音乐暂停

	public boolean isUserPause = false; //判断用户是否暂停过音乐

	/**
	 * 记录FM选台引导图是否显示在播放时
	 */
	public boolean GuideWillShowWhenPlay = false;

	public boolean isInFMScreen = false;
	
	public boolean isFirstTTS = false;

	/**
	 * While set, setLowVolume only records the low flag and leaves the volume at 0.
	 */
	private boolean mMute; //静音标记,防止意外消除
	
	/**
	 * Records whether ducking is requested, even while muted, so that unmuting can decide whether
	 * to restore full volume.
	 */
	private boolean mLowVol;//流出音量标记，防止意外消除
	
	/**
	 * Last volume sent to the player; VolumeTick ramps from this value.
	 */
	private float mCurrVolume = 1.0F;//音频播放模块当前的音量
	
	/**
	 * Sticky flag updated by isNeedDelay; when true, play orders are posted with a 3000 ms delay.
	 */
	private boolean isDelayLoading;//标识播放命令是否需要延时
	
	private long mLastPlayOrderTime;//播放命令发送的最后一次事件
	
	private VolumeTick mVolumeTick;
	
	/**
	 * Lazily built singleton; shutDown sets it back to null, and sendEvent drops events while it
	 * is null.
	 */
	private static FmStateMachine mFSM = null;
	
    /**
     * Stamped with the current time in milliseconds on each request or search; responses with any
     * other id are ignored, which discards results of superseded requests.
     */
    private String requestId = "";
    private Context mContext;
    private MusicContent musicContent;

    private String mNowFmType;
    public FmTTSInfo ttsInfo;
    public List<TTSInfo> musicStartTTSList;
    public List<FmTTSInfo> fmInTTSList;

    /**
     * Starts in FM_IDLE; changed only through transferState so that state timeouts start and stop
     * together with the state.
     */
    private FMState mState = FMState.FM_IDLE;
    /**
     * Set by callers before a search; setSearchTTS reads the kind and its search content, then
     * resets it to SEARCH_NOTHING so the announcement is spoken once per search.
     */
    public FMSreachState mSearSreachState = FMSreachState.SEARCH_NOTHING;

    private List<FmStateListener> mOuterListeners;
    private FmStateListener mInnerListener;
    private FmHandler mHandler;

    public boolean isGuideCoverShown;
    SongViewRecycleAdapter mSongRecycleAdapter;
    /**
     * The current item is always index 0; play orders, pause, resume and getCurrentMusicBean all
     * read the head.
     */
    private List<BaseMusicInfo> mDataList;

    /**
     * One Bundle reused for every progress update; each FM_PLAY_PROC message carries the same
     * object holding the latest rate.
     */
    Bundle mBundle = new Bundle();
	/**
	 * Runs in whatever thread MusicContent calls back on; it only filters by id and posts events,
	 * leaving state changes to the handler.
	 */
	MusicContent.MusicInfoListener mFmMusicCallback = new MusicContent.MusicInfoListener() {
        @Override
        public void onGetMusicInfo(List list, boolean isSearch, String id) {

            AILog.d("FMStateMachine", "id is" + id);
            // A response with this fixed id is turned into a switch to the fm_music channel,
            // passing a spoken prefix under the "is First in" key for FM_USR_NEXT_RADIO.
            if ("123456".equals(id)) {
                Bundle newBundle = new Bundle();
                newBundle.putCharSequence("fm_type", "fm_music");
                newBundle.putString("is First in", mContext.getResources().getString(R.string.fm_choose_next_radio_tts));
                AILog.i("FMStateMachine", "FmStateMachine state : " + (mFSM == null) + "");
                sendEvent(FMEvent.FM_USR_NEXT_RADIO,newBundle);
            }

            // Non-empty lists are copied into a new list and wrapped with their id, because
            // FM_RECV_AUDIO_INFO checks the id again on the handler thread in case a newer request
            // started meanwhile.
            if (requestId.equals(id)) {
                if (list != null
                        && list.size() != 0) {
                    AILog.d("FMStateMachine", "onGotMusicInfo()");
                    List<BaseMusicInfo> tmpList = new ArrayList<BaseMusicInfo>();
                    if(list.get(0) !=null) {
                        setSearchTTS(isSearch, ((BaseMusicInfo) list.get(0)).getmSongName(), ((BaseMusicInfo) list.get(0)).getmArtist());
                    }
                    // A search hit sets the choose-guide count to 10 through FmPreferences.
                    if(isSearch){
                        FmPreferences.setChooseGuide(10);
                    }
                    for (BaseMusicInfo info : (List<BaseMusicInfo>) list) {
                        tmpList.add(info);
                    }
                    MusicList tmpWrapper = new MusicList();
                    tmpWrapper.list = tmpList;
                    tmpWrapper.id = id;
                    sendEvent(FMEvent.FM_RECV_AUDIO_INFO, tmpWrapper);
                } else {
                    AILog.e("FMStateMachine",
                            "onGotMusicInfo(), musicInfo is null,isSearch?"
                                    + isSearch);
                    // An empty search result is reported as FM_ERROR with ERR_OTHER, while an
                    // empty default list becomes FM_NO_LIST without an object, which FM_NO_LIST
                    // reports as error 1 for the local channel or 3 otherwise.
                    if (isSearch) {
                        sendEvent(FMEvent.FM_ERROR, SndRecvQueue.ErrCode.ERR_OTHER);
                    } else {
                        sendEvent(FMEvent.FM_NO_LIST);
                    }
                }
            }
        }

    };
	
	/**
	 * Single shared runnable used for delayed sends; a second delayed send before the first fires
	 * replaces the event and object it carries.
	 */
	private SendDelayRunnable mSendDelayRunnable = new SendDelayRunnable();
	
	private class SendDelayRunnable implements Runnable{
		
		private FMEvent mEvent;
		
		private Object mObj;
		
		public void setMumber(FMEvent event,Object obj){
			this.mEvent = event;
			this.mObj = obj;
		}

		@Override
		public void run() {
			sendEvent(mEvent, 0, 0, mObj);
		}
		
	}
	
	/**
	 * Pairs a received list with the request id it answered.
	 */
	class MusicList{
		public List<BaseMusicInfo> list;
		public String id;
	}
	
	/**
	 * The handler is bound to the main looper, so every event is handled on the main thread in
	 * posting order; PlayerManager gets KaolaAudioNotify as its player callback here.
	 */
	public FmStateMachine(Context ctx) {
		mContext = ctx.getApplicationContext();
		mLastPlayOrderTime = 0;
		isDelayLoading = false;
		mInnerListener = new InnerListener();
		mOuterListeners = new ArrayList<FmStateListener>();
		mHandler = new FmHandler(mContext.getMainLooper());
		PlayerManager.getInstance().init(mContext, new KaolaAudioNotify());

		musicStartTTSList = new ArrayList<TTSInfo>();
		fmInTTSList = new ArrayList<FmTTSInfo>();

		mDataList = new ArrayList<BaseMusicInfo>();

	}
	
	/**
	 * 用于获取FmStateMachine的实例
	 * @return FmStateMachine对象
	 */
	public static FmStateMachine getInstance(){
		// Not synchronized; the first caller builds the instance from the application context.
		if(mFSM == null){
			mFSM = new FmStateMachine(LauncherApplication.getContext());
		}
		
		return mFSM;
	}

    /**
     * 用于设置musiContent的实例
     */
    public void setMusicContent(MusicContent musicContent) {
        this.musicContent = musicContent;
    }
	
	
	/**
	 * 用于获取音频状态
	 * @return 音频状态
	 */
	public FMState getState(){
		return mState;
	}
	
	/**
	 * Ending the old state first cancels the shared "StateTimeoutTask" timer; a transfer to the
	 * same state, such as LOADING to LOADING, restarts its 30000 ms timeout.
	 */
	private void transferState(FMState toState){
		mState.endState();
		mState = toState;
		mState.startState();
	}

	private void invalidState() {
		AILog.w("FMStateMachine", "invalid state:" + mState);
	}

	/**
	 * Also forwards the type to MusicContent as its channel when one has been set.
	 */
	private void changeFmType(String type) {
		mNowFmType = type;
		if (musicContent != null) {
			musicContent.setChannel(type);
		}
	}

	/**
	 * A local channel with no local music fails at once with onError(1) and returns to FM_IDLE
	 * instead of asking MusicContent for a list.
	 */
	private void requestAudio() {
		AILog.d("FMStateMachine", "requestAudio(), FmType:" + mNowFmType);
		requestId = String.valueOf(System.currentTimeMillis());
		if ("fm_local".equals(mNowFmType)
				&& LocalMusicData.getInstance().isEmpty()) {
			clearSongQueue();
			transferState(FMState.FM_IDLE);
			mInnerListener.onError(1);
		} else {
			if(musicContent!=null){
				musicContent.getDefaultList(mFmMusicCallback, requestId);
			}
		}
	}

	/**
	 * Packs the search fields into a BaseMusicInfo and asks MusicContent to search; the result
	 * comes back through mFmMusicCallback under the new requestId.
	 */
	private void searchAudio(String name, String artist, String album,
			String sytle) {
		AILog.d("FMStateMachine",
				"searchAudio(), name:" + name + ",artist" + artist + ", album"
						+ album + ", style" + sytle);
		requestId = String.valueOf(System.currentTimeMillis());
		BaseMusicInfo baseMusicInfo = new BaseMusicInfo();
		baseMusicInfo.setmAlbum(album);
		baseMusicInfo.setmArtist(artist);
		baseMusicInfo.setmSongName(name);
		baseMusicInfo.setmSytle(sytle);

		if(musicContent!=null){
			musicContent.search(baseMusicInfo, mFmMusicCallback,requestId);
		}
	}

	/**
	 * Empties the data list and the adapter, tells listeners through onClearList, then asks
	 * MemoryRecycleUtils to collect memory.
	 */
	private void clearSongQueue() {
		mDataList.clear();
		mSongRecycleAdapter.clear();
		mInnerListener.onClearList();
        //gc一下，尽快回收内存
        MemoryRecycleUtils.gc();

	}

	/**
	 * Posted rather than called directly, so listeners see the adapter after the current event has
	 * finished handling.
	 */
	private void updateUI(final SongViewRecycleAdapter adapter) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mInnerListener.onUpdateAdapter(adapter);
			}
		});
	}

	private void play(BaseMusicInfo musicInfo) {
		AILog.d("FMStateMachine", "play(), type:" + mNowFmType);
		// Music-channel remote items are marked with setTrySaveState(true) before playing.
		if("fm_music".equals(mNowFmType)&&musicInfo instanceof RemoteMusicInfo){
			((RemoteMusicInfo)musicInfo).setTrySaveState(true);
		}

		PlayerManager.getInstance().play(musicInfo);
		
		// setLowVolume(true) ducks to 0.25 only when the low flag is not already set.
		if(isTTSRunning){
			setLowVolume(true);
		}
	}

	private void pause() {
		PlayerManager.getInstance().pause();
		
		if(isTTSRunning){
			setLowVolume(true);
		}
	}

	private void resume() {
		PlayerManager.getInstance().resume();
		
		if(isTTSRunning){
			setLowVolume(true);
		}
	}

	private void stop() {
		AILog.d("FMStateMachine", "stop(), FmType:" + mNowFmType);
		PlayerManager.getInstance().stop();
	}

	private void updatePlayMode(){
		AILog.d("FMStateMachine", "update play mode all size:"+(mDataList!=null?mDataList.size():null));
	}
	
	/**
	 * Raising volume ramps through VolumeTick; lowering cancels any ramp and applies the value at
	 * once, so ducking is immediate and restoring is gradual.
	 */
	private void adjustVolume(float volume,boolean isInc){
		AILog.d("FMStateMachine", "adjustVolume(), volume:" + volume);
		if(isInc){
			addAdjustTask(volume);
		}else{
			stopVolumeTask();
			adjust(volume);
		}
	}
	
	private void adjust(float volume){
		mCurrVolume = volume;
		PlayerManager.getInstance().setVolume(mCurrVolume, 0);
	}
	
	/**
	 * Any running ramp is cancelled first so two ramps never compete over mCurrVolume.
	 */
	private void addAdjustTask(float volume){
		stopVolumeTask();

		mVolumeTick = new VolumeTick(volume);
		mVolumeTick.start();
	}

	/**
	 * Looks up the listener method by name and by the runtime classes of the arguments, which is
	 * why the listener interface takes Integer and Float instead of primitives: getMethod must
	 * match the exact class.
	 */
	private void notifyAllListeners(String methodName, Object... params) {
		// Calls with zero or one argument are invoked; for more arguments no method is called.
		Class<?> paramClz[] = new Class[10];
		int i = 0;
		for (Object obj : params) {
			paramClz[i++] = obj.getClass();
		}

		// A reflection failure on one listener is printed and the loop continues with the next
		// listener.
		for (FmStateListener listener : mOuterListeners) {
			try {
				if (i == 0) {
					Method method = listener.getClass().getMethod(methodName);
					method.invoke(listener);
				} else if (i == 1) {
					Method method = listener.getClass().getMethod(methodName, paramClz[0]);
					method.invoke(listener, params);
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}

	private void setLowVolFlag(boolean lowVol){
		mLowVol = lowVol;
	}
	
	private boolean checkLowVol(){
		return mLowVol;
	}
	
	/**
	 * An empty or missing list reports three empty strings; otherwise the song name, image URL and
	 * a category mapped from the current FM type are filled only when the instance, callback,
	 * adapter and head item exist, else nulls are passed.
	 */
	public void getMusicInfo(MusicInfoCallback callback) {
        String song = null, category = null, imageUrl = null;
        if(mDataList == null || mDataList.size() == 0){
            callback.onMusicInfo("", "", "");
            return;
        }else {
            AILog.d("FMStateMachine", "getMusicInfo(): " + (mFSM != null) + (callback != null)
                    + (mSongRecycleAdapter != null) + (mDataList.get(0) != null));
            if (mFSM != null && callback != null && mSongRecycleAdapter != null && mDataList.get(0) != null) {
                song = mDataList.get(0).getmSongName();
                imageUrl = mDataList.get(0).getmImageUrl();
                category = CategoryMapper.mapValue(CategoryMapper.FmChannelTable.keys(), mNowFmType,
                        CategoryMapper.FmChannelTable.values());
                AILog.d("FMStateMachine", "getMusicInfo(), song:"+ song);
            }
            if (callback!=null) {
                callback.onMusicInfo(song, category, imageUrl);
            }
        }
	}

	/**
	 * True while an instance exists and an adapter has been set; shutDown clears the adapter.
	 */
	public boolean isMusicInBackground() {
		AILog.i("FMStateMachine", "isMusicInBackground() = " + (mFSM != null && mSongRecycleAdapter != null));
		return (mFSM != null) && (mSongRecycleAdapter != null);
	}

	/**
	 * Null and already registered listeners, compared by identity, are ignored, so each listener
	 * is notified once per event.
	 */
	public void registerListener(final FmStateListener l) {
		synchronized (mOuterListeners) {

			if (l == null) {
				return;
			}
			for (FmStateListener listener : mOuterListeners) {
				if (listener == l) {
					return;
				}
			}

			mOuterListeners.add(l);
			AILog.d("FMStateMachine", "Listeners num is " + mOuterListeners.size());
		}
	}
	
	/**
	 * Returns 0 when the listener was removed and -1 when it was not registered.
	 */
	public int unRegisterListener(final FmStateListener l){

		int rst = 0;
		
		AILog.d("FMStateMachine", "unRegisterListener()");
		if(!mOuterListeners.remove(l)){
			AILog.w("FMStateMachine", "unRegisterListener(), failed");
			rst = -1;
		}
		
		return rst;
	}

	public void sendEvent(FMEvent event) {
		sendEvent(event, 0, 0, null);
	}

	public void sendEvent(FMEvent event, Object obj) {
		sendEvent(event, 0, 0, obj);
	}
	
	/**
	 * With isDelay the event is posted after 3000 ms through mSendDelayRunnable, which next-song,
	 * next-radio and user-play handling cancel with removeCallbacks.
	 */
	public void sendEvent(FMEvent event,Object obj,boolean isDelay){
		AILog.i("FMStateMachine", "now isDelay is :"+isDelay);
		if(isDelay){
			mSendDelayRunnable.setMumber(event, obj);
			mFSM.mHandler.postDelayed(mSendDelayRunnable, 3000);
		}else{
			sendEvent(event, 0, 0, obj);
		}
	}

	/**
	 * Messages always target the singleton's handler; while mFSM is null, for example after
	 * shutDown, the event is dropped.
	 */
	public void sendEvent(FMEvent event, int arg1, int arg2, Object obj) {
		if (mFSM != null) {
			Message.obtain(mFSM.mHandler, event.getValue(), arg1, arg2, obj).sendToTarget();
		}
	}

	private void stopVolumeTask(){
		if(checkTickRunning()){
			mVolumeTick.cancel();
			mVolumeTick = null;
		}
	}

	public void setAdapter(SongViewRecycleAdapter adapter) {
		if (mFSM != null) {
			mSongRecycleAdapter = adapter;
		}
	}

	/**
	 * Cancels the volume ramp and the state timeout, drops every pending message, releases the
	 * player and clears the singleton, then notifies onStop.
	 */
	public void shutDown() {
		if (mFSM != null) {
			AILog.i("FMStateMachine", "shutDown()");
			stopVolumeTask();
			mState.endState();
			mFSM.mHandler.removeCallbacksAndMessages(null);
			PlayerManager.getInstance().release();
			mSongRecycleAdapter = null;
			mFSM = null;
			mInnerListener.onStop();
		}
	}

	private boolean checkTickRunning() {
		return mVolumeTick != null;
	}
	
	/**
	 * Ducking drops straight to 0.25 and un-ducking ramps back to 1.0, each only on a change of
	 * the flag; while muted the volume is left alone but the flag is still stored.
	 */
	public void setLowVolume(boolean low){
		AILog.d("FMStateMachine", "setLowVolume low:"+low+" ,Mute:"+mMute+" ,mCurrentLowVol:"+mLowVol);
		if(!mMute){
		//非调低音量，但音量已平过，则需要还原
			if(low && !checkLowVol()){
				adjustVolume(0.25F, false);
			}else if(!low && checkLowVol()){
				adjustVolume(1.0F, true);
			}
		}
		setLowVolFlag(low);
	}
	
	/**
	 * Unmuting ramps back to 1.0 only when ducking is off; with ducking on no volume change is
	 * made here.
	 */
	public void setMute(boolean mute){
		AILog.d("FMStateMachine", "setMute mute:"+mute);
		if(mute){
			mMute = mute;
			adjustVolume(0, false);
		}else if(!mute){
			mMute = mute;
			if(!checkLowVol()){
				adjustVolume(1.0F, true);
			}
		}
	}

    /**
     * Queues channel or search TTS: the first entry speaks at once, later ones wait, and each
     * completion or error removes the head and speaks the next until the queue empties and
     * isTTSFinish turns true.
     */
    public void setTTSString(String tts){
		AILog.i("FMStateMachine","channle tts is "+tts);
		TTSInfo.Listener listener = new TTSInfo.Listener() {
			@Override
			public void onComplete() {
				checkTTS();
			}

			@Override
			public void onError() {
				checkTTS();
			}

            private void checkTTS() {
                if(fmInTTSList.size() > 0) {
                    fmInTTSList.remove(0);
                }
                if (fmInTTSList.size() != 0) {
                    TTSManager.getInstance().speak(fmInTTSList.get(0));
                } else {
                    isTTSFinish = true;
                }
            }
        };
		FmTTSInfo fmTTSInfo = new FmTTSInfo(tts, listener);

        isTTSFinish = false;
        // Speaking only when the queue was empty keeps one utterance at a time; the entry is added
        // afterwards so the listener's removal of index 0 drops the utterance that just ended.
        if (fmInTTSList.size() == 0) {
            TTSManager.getInstance().speak(fmTTSInfo);
        }
        fmInTTSList.add(fmTTSInfo);

    }

    /**
     * Returns the head of the list, or null when the list is missing or empty.
     */
    public BaseMusicInfo getCurrentMusicBean() {
		return mDataList != null&&mDataList.size()!=0 ? mDataList.get(0) : null;
	}

	/** 
	* 切台或切歌的时候，在20秒内，需要做延时
	*/
	private boolean isNeedDelay(){
		// Example: orders at 0 s and 3 s set the flag, one at 10 s keeps it because a 7 s gap is
		// neither under 5000 nor over 20000 ms, and one at 40 s clears it.
		if(System.currentTimeMillis()-mLastPlayOrderTime < 5000){
			isDelayLoading = true;
		}
		
		if(System.currentTimeMillis()-mLastPlayOrderTime > 20000){
			isDelayLoading = false;
		}
		mLastPlayOrderTime = System.currentTimeMillis();
		return isDelayLoading;
	}

	
	/**
	 * Does nothing unless a search kind was set; a fallback default list announces that nothing
	 * was found and names the saved channel's label, while a search result picks the template for
	 * its kind.
	 */
	private void setSearchTTS(boolean isSearch, String name, String artist) {
		AILog.i("FMStateMachine", "setSearchTTS,mSearSreachState:"+mSearSreachState+". isSearch:" + isSearch);
		String ttsString = null;
		if (!FMSreachState.SEARCH_NOTHING.equals(mSearSreachState)) {
			if(!isSearch){
				ttsString = "没有找到哦 ,为您播放"+ CategoryMapper.FmChannelTable.labelOf(FmPreferences.getChannel());
			}else{
				String nowSearchStr = mSearSreachState.getSearchContent();
				if(!TextUtils.isEmpty(nowSearchStr)){
					switch (mSearSreachState) {
					case SEARCH_SONGNAME:
						// Song and singer templates use the found name or artist, falling back to
						// the spoken search content when the result field is empty; album and
						// style always use the search content.
						name = TextUtils.isEmpty(name) ? nowSearchStr : name;
						ttsString = String.format(mContext.getResources().getString(R.string.fm_songname_tts), name);
						break;
					case SEARCH_SINGER:
						artist = TextUtils.isEmpty(artist) ? nowSearchStr : artist;
						ttsString = String.format(mContext.getResources().getString(R.string.fm_singer_tts), artist);
						break;
					case SEARCH_ALBUM:
						ttsString = String.format(mContext.getResources().getString(R.string.fm_album_tts), nowSearchStr);
						break;
					case SEARCH_SYTLE:
						ttsString = String.format(mContext.getResources().getString(R.string.fm_style_tts), nowSearchStr);
						break;
					}
				}
			}

			setTTSString(ttsString);
	    	mSearSreachState = FMSreachState.SEARCH_NOTHING;
		}
	}

	/**
	 * When the guide will show, the start queue is replaced by ttsInfo alone and the first-set
	 * flag is cleared; on channels other than fm_music and fm_local the queue is emptied.
	 */
	private void firstStartTTS() {
		if(GuideWillShowWhenPlay) {
			musicStartTTSList.clear();
			musicStartTTSList.add(ttsInfo);
            PrefHelper.setFirstSetFmTx(LauncherApplication.getAppContext(), false);
		}else if(!"fm_music".equals(FmPreferences.getChannel())
				&&!"fm_local".equals(FmPreferences.getChannel())){
			musicStartTTSList.clear();
		}

		// Playback is paused while the start queue speaks, and both completion and error resume it
		// unless speech has paused music, then clear the queue and the guide flag.
		if(musicStartTTSList.size()!=0){
			sendEvent(FMEvent.FM_USR_PAUSE,null);
			// The guide count in FmPreferences rises by one only when the guide prompt is part of
			// the queue.
			if(musicStartTTSList.indexOf(ttsInfo) != -1) {
				AILog.i("FMStateMachine", "getChooseGuideTime++");
				FmPreferences.setChooseGuide(FmPreferences.getChooseGuide() + 1);
			}
			TTSManager.getInstance().speakQueue(musicStartTTSList, new TTSInfo.Listener() {

				@Override
				public void onComplete() {
                    if(!isSdsPause) {
                        sendEvent(FMEvent.FM_USR_RESUME, null);
                    }
					GuideWillShowWhenPlay = false;
					musicStartTTSList.clear();
					AILog.i("FMStateMachine", ">>>>tts on musicStartTTSList:onComplete");
				}

				@Override
				public void onError() {
                    if(!isSdsPause) {
                        sendEvent(FMEvent.FM_USR_RESUME, null);
                    }
					GuideWillShowWhenPlay = false;
					musicStartTTSList.clear();
					AILog.i("FMStateMachine", ">>>>tts on musicStartTTSList:onError");
				}
			});
		}
	}

	private class FmHandler extends Handler {
		public FmHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Looks the event up from Message.what.
			FMEvent event = FMEvent.getEventByValue(msg.what);

			if (event != FMEvent.FM_PLAY_PROC) {
				AILog.d("FMStateMachine", "Event: " + event + " ,State: " + mState.name(), LogLevel.RELEASE);
			}
			switch (event) {
				// Bundle keys are song, artist, album, style and fm_type, with fm_type defaulting
				// to fm_music; with no bundle the current type is kept.
				case FM_INIT_AND_PLAY: {
					Bundle bundle = (Bundle) msg.obj;
					String song = null;
					String album = null;
					String artist = null;
					String style = null;
					AILog.i("FMStateMachine", "init play and initPlayBundle:" + bundle);
					if (bundle != null) {
						song = bundle.getString("song");
						artist = bundle.getString("artist");
						album = bundle.getString("album");
						style = bundle.getString("style");

						String fmType = bundle.getString("fm_type","fm_music");
						changeFmType(fmType);
					}

					// A local channel with no local music reports onError(1) and stays in its
					// current state.
					if(bundle!=null&&"fm_local".equals(bundle.getString("fm_type"))&&LocalMusicData.getInstance().isEmpty()) {
						mInnerListener.onError(1);
						break;
					}
					// Ignored unless idle, so repeated init requests while a list is being fetched
					// or played do nothing; with all four search fields empty the default list is
					// requested, otherwise a search runs.
					if (mState.equals(FMState.FM_IDLE)) {
						transferState(FMState.FM_REQUESTING);
						AILog.i("FMStateMachine", "init play and empty :" +TextUtils.isEmpty(song));
						if(TextUtils.isEmpty(song)&&TextUtils.isEmpty(artist)&&TextUtils.isEmpty(album)&&TextUtils.isEmpty(style))
						{
							requestAudio();
						}else{
							searchAudio(song, artist, album, style);
						}
					}
					break;
				}

				case FM_CHANGE_PLAY_MODE:
					updatePlayMode();
					break;

				case FM_RECV_AUDIO_INFO:
					MusicList tmpWrapper = (MusicList) msg.obj;
					// Stale results whose id no longer matches requestId are dropped here.
					if (tmpWrapper.id.equals(requestId)) {
						List<BaseMusicInfo> tmpList = tmpWrapper.list;

						// The received list becomes mDataList and the adapter's data, and the
						// first play order is posted, delayed by 3000 ms when isNeedDelay reports
						// rapid ordering.
						if (mState.equals(FMState.FM_REQUESTING)) {
							transferState(FMState.FM_GOT_LIST);
							mDataList = tmpList;
							mSongRecycleAdapter.setShowListData(mDataList);
							mInnerListener.onGotList();
                            sendEvent(FMEvent.FM_PLAY_ORDER, null,isNeedDelay() );

							updateUI(mSongRecycleAdapter);

							AILog.d("FMStateMachine", "fm receive audio new data size:" + mDataList.size());
						} else {
							invalidState();
						}
					}
					break;
				case FM_START_PLAY:
					if (mState.equals(FMState.FM_LOADING)) {
						transferState(FMState.FM_PLAYING);
						mInnerListener.onPlay();
						mDataList.get(0).setmState(BaseMusicInfo.ItemState.PLAY) ;

                        // When speech has paused music, playback that just started is paused again
                        // and the start TTS queue is dropped; otherwise the start TTS runs once
                        // when isFirstTTS is set.
                        if(isSdsPause) {
                            //如果语音是暂停音乐的，就进行暂停
                            AILog.i("FMStateMachine","stop music for sds");
                            sendEvent(FMEvent.FM_USR_PAUSE, null);
                            musicStartTTSList.clear();
						}else if(isFirstTTS){
							isFirstTTS = false;
							firstStartTTS();

                        }
					} else {
						invalidState();
					}
					break;

				// Valid from GOT_LIST, LOADING, PAUSE and PLAYING; the state moves to LOADING,
				// restarting the 30000 ms load timeout, and the head item is marked loading in the
				// adapter before play.
				case FM_PLAY_ORDER:
					if (mState.equals(FMState.FM_GOT_LIST)
							|| mState.equals(FMState.FM_LOADING)
							|| mState.equals(FMState.FM_PAUSE)
							|| mState.equals(FMState.FM_PLAYING)) {
						transferState(FMState.FM_LOADING);

						if (mDataList == null
								|| mDataList.size() == 0) {
							AILog.e("FMStateMachine", "There's no audio to play");
						} else {
							mDataList.get(0).setmState(BaseMusicInfo.ItemState.LOAD);
							mSongRecycleAdapter.setCurViewItemId(mDataList.get(0).getId());
							mSongRecycleAdapter.setLoadingState();
							play(mDataList.get(0));
						}

					} else {
						invalidState();
					}
					break;

				// Only a playing stream can pause and only a paused one can resume; any other
				// state just logs.
				case FM_USR_PAUSE:
					if (mState.equals(FMState.FM_PLAYING)) {
						transferState(FMState.FM_PAUSE);
						mDataList.get(0).setmState(BaseMusicInfo.ItemState.PAUS);
						mInnerListener.onPause();
						pause();
					} else {
						invalidState();
					}
					break;

				case FM_USR_RESUME:
					if (mState.equals(FMState.FM_PAUSE)) {
						transferState(FMState.FM_PLAYING);
						mDataList.get(0).setmState(BaseMusicInfo.ItemState.PLAY);
						resume();
						mInnerListener.onResume();
					} else {
						invalidState();
					}
					break;

				// Any pending delayed event is cancelled first so an earlier retry cannot fire
				// after this skip.
				case FM_USR_NEXT_SONG:
					AILog.d("FMStateMachine", "fm user next song data size:"+(mDataList!=null?mDataList.size():null));
					mFSM.mHandler.removeCallbacks(mSendDelayRunnable);
					if (mState.equals(FMState.FM_PLAYING)
							|| mState.equals(FMState.FM_PAUSE)
							|| mState.equals(FMState.FM_LOADING)
							|| FMState.FM_GOT_LIST.equals(mState)) {
						stop();

						// MusicContent is told which item finished before the next play order
						// reads the head of mDataList again.
						if (musicContent != null) {
							musicContent.onSongFinished(getCurrentMusicBean());
						}

						mInnerListener.onNextSongAction();
						
						// With items left the next play order follows, possibly delayed; with none
						// the machine goes idle and asks for a fresh list.
						if(mDataList != null && mDataList.size() != 0) {
                            sendEvent(FMEvent.FM_PLAY_ORDER, null, isNeedDelay());
                        }else{
                            transferState(FMState.FM_IDLE);
                            //无歌曲则重新获取
							sendEvent(FMEvent.FM_INIT_AND_PLAY, null);
						}
					} else {
						invalidState();
					}
					break;

				// Needs a bundle with fm_type; the optional "is First in" text is spoken before
				// the new channel's label.
				case FM_USR_NEXT_RADIO:
					Bundle bundle1 = (Bundle) msg.obj;
					String newFmType = bundle1.getString("fm_type");
					String isFirst = bundle1.getString("is First in", "");
					// From any active state the queue is cleared, playback stopped, pending
					// delayed events cancelled and a new list requested on the new channel.
					if (mState.equals(FMState.FM_PLAYING)
							|| mState.equals(FMState.FM_PAUSE)
							|| mState.equals(FMState.FM_LOADING)
							|| FMState.FM_REQUESTING.equals(mState)
							|| FMState.FM_GOT_LIST.equals(mState)) {
                        TipTTSInfo tipTTSInfo = new TipTTSInfo(isFirst + CategoryMapper.FmChannelTable.labelOf(newFmType));
                        TTSManager.getInstance().speak(tipTTSInfo);
						clearSongQueue();
						stop();
						mFSM.mHandler.removeCallbacks(mSendDelayRunnable);

						mInnerListener.onNextRadioAction(bundle1);
						changeFmType(newFmType);
                        //状态改变
						transferState(FMState.FM_REQUESTING);
						requestAudio();
					} else if (mState.equals(FMState.FM_IDLE)) {
                        // From idle nothing is playing, so the channel is switched and
                        // FM_INIT_AND_PLAY runs with a null bundle, keeping the channel just set.
                        TipTTSInfo tipTTSInfo = new TipTTSInfo(isFirst + CategoryMapper.FmChannelTable.labelOf(newFmType));
                        TTSManager.getInstance().speak(tipTTSInfo);
						clearSongQueue();
						mInnerListener.onNextRadioAction(bundle1);
						changeFmType(newFmType);
						sendEvent(FMEvent.FM_INIT_AND_PLAY, null);
					} else {
						invalidState();
					}
					break;

				// A song name starts a fresh search on the given channel from any state; without
				// one the event falls back to resume, which acts only when paused.
				case FM_USR_PLAY: {
					Bundle bundle = (Bundle) msg.obj;
					if (bundle != null) {
						String playSong = (String) bundle.get("song");
						String playArtist = (String) bundle.get("artist");
						String playAlbum = (String) bundle.get("album");
						String playSongStyle = bundle.getString("style");
						String fmType = bundle.getString("fm_type");

						if (playSong != null) {
							//状态改变
							transferState(FMState.FM_REQUESTING);
							stop();
							clearSongQueue();
							mFSM.mHandler.removeCallbacks(mSendDelayRunnable);
							Bundle bundle2 = new Bundle();
							bundle2.putCharSequence("fm_type", fmType);
							mInnerListener.onNextRadioAction(bundle2);
							changeFmType(fmType);

							searchAudio(playSong, playArtist, playAlbum, playSongStyle);
						} else {
							AILog.i("FMStateMachine","FM_USR_PLAY, playSong is null");
							sendEvent(FMEvent.FM_USR_RESUME);
						}
					} else {
						AILog.e("FMStateMachine","FM_USR_PLAY, bundle is null");
					}
					break;
				}

				// Forwards the progress rate stored by onProgressStr.
				case FM_PLAY_PROC:
					float position = ((Bundle) msg.obj).getFloat("PLAY_PROC_RATE");
					mInnerListener.onProgressGo(position);
					break;

				// While loading, network, timeout and other errors report onError(0) and skip to
				// the next song after 3000 ms; a cancelled request is left alone.
				case FM_ERROR:
					SndRecvQueue.ErrCode errCode = (SndRecvQueue.ErrCode) msg.obj;
					if (FMState.FM_LOADING.equals(mState)) {
						AILog.e("FMStateMachine", "receive FM_ERROR errCode:" + errCode + ", state:" + mState);
						if (errCode.equals(SndRecvQueue.ErrCode.ERR_NETWORK_EXCEPTION)
								|| errCode.equals(SndRecvQueue.ErrCode.ERR_REQUEST_TIMEOUT)
								|| errCode.equals(SndRecvQueue.ErrCode.ERR_RESPONSE_TIMEOUT)
								|| errCode.equals(SndRecvQueue.ErrCode.ERR_OTHER)) {
							AILog.i("FMStateMachine", "retry requestAudio 15000 milisec later");
							mInnerListener.onError(0);
							sendEvent(FMEvent.FM_USR_NEXT_SONG, null, true);
						} else if (errCode.equals(SndRecvQueue.ErrCode.ERR_CANCEL_REQUEST)) {
							//不做任何操作
						}
					}
					// While requesting, the same error codes clear the queue, go idle and request
					// again at once, reporting onError(0) only when NetworkStateUtil says the
					// network is down.
					if (FMState.FM_REQUESTING.equals(mState)) {
						AILog.e("FMStateMachine", "receive FM_ERROR errCode:" + errCode + ", state:" + mState);
						if (errCode.equals(SndRecvQueue.ErrCode.ERR_NETWORK_EXCEPTION)
								|| errCode.equals(SndRecvQueue.ErrCode.ERR_REQUEST_TIMEOUT)
								|| errCode.equals(SndRecvQueue.ErrCode.ERR_RESPONSE_TIMEOUT)
								|| errCode.equals(SndRecvQueue.ErrCode.ERR_OTHER)) {
							clearSongQueue();
							transferState(FMState.FM_IDLE);
							sendEvent(FMEvent.FM_INIT_AND_PLAY, null);

							if(!NetworkStateUtil.isNetWorkOK()) {
								mInnerListener.onError(0);
							}
						}
					} else{
						invalidState();
					}
					break;
				// Always returns to idle; on the local channel an object on the message, as sent
				// by the requesting timeout, gives error 2 and none gives error 1, while other
				// channels give error 3.
				case FM_NO_LIST:
					transferState(FMState.FM_IDLE);
					if ("fm_local".equals(mNowFmType)) {
						if (msg.obj != null) {
							//扫描出来的列表是个空的列表
							mInnerListener.onError(2);
						} else {
							//没有扫描到本地音乐
							mInnerListener.onError(1);
						}
					}else{
						mInnerListener.onError(3);
					}
					break;
			}
		}
	}

	/**
	 * Ramps volume in six equal steps from mCurrVolume to the target over 1200 ms with 200 ms
	 * ticks, then sets the exact target on finish.
	 */
	private class VolumeTick extends CountDownTimer {
		private float mTgtVolume;
		private int mTotoalNum;
		private float mVolumeStep;

		
		public VolumeTick(float tgtVolume) {
			super(1200L, 200L);
			mTgtVolume = tgtVolume;
			mTotoalNum = 6;
			// Example: restoring from 0.25 to 1.0 gives a step of (1.0 - 0.25) / 6 = 0.125 per
			// tick.
			mVolumeStep = (mTgtVolume-mCurrVolume)/mTotoalNum;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			adjust(mCurrVolume + mVolumeStep);
		}

		/**
		 * Clearing mVolumeTick lets checkTickRunning report no ramp in progress.
		 */
		@Override
		public void onFinish() {
			adjust(mTgtVolume);
			mVolumeTick = null;
			
		}
	}
	//FM状态类型
	public enum FMState {
        //FM空闲状态
		FM_IDLE,
        //FM正在请求节目
		FM_REQUESTING(30000),
        //FM得到节目列表
		FM_GOT_LIST,
        //FM节目正在加载
		FM_LOADING(30000),
        //FM节目正在播放
		FM_PLAYING,
        //FM节目变成暂停状态
		FM_PAUSE,
        //FM最大音乐状态
		FM_MAX_SATTE;
		//超时时间，-1表示没有超时
		long timeOutValue;
		/**
		 * REQUESTING and LOADING take 30000 ms timeouts; the other states use -1 and start no
		 * timer.
		 */
		FMState(int value) {
			timeOutValue = value;
		}
		FMState() {
			timeOutValue = -1;
		}
        //有超时时间时启动超时定时器
		public void startState(){
			// On timeout, REQUESTING posts FM_NO_LIST and LOADING posts FM_ERROR, both carrying
			// ERR_OTHER, to the current singleton.
			if(timeOutValue != -1){
				AITimer.getInstance().startTimer(new TimerTask() {
					public void run() {
						AILog.d("FMStateMachine", "StateTimeoutTask");
						if (FMState.this == FMState.FM_REQUESTING) {
							FmStateMachine.getInstance().sendEvent(
									FMEvent.FM_NO_LIST, SndRecvQueue.ErrCode.ERR_OTHER);
						}
						if (FMState.this == FMState.FM_LOADING) {
							FmStateMachine.getInstance().sendEvent(
									FMEvent.FM_ERROR, SndRecvQueue.ErrCode.ERR_OTHER);
						}
					}
				}, "StateTimeoutTask", this.timeOutValue);
			}
		}
        //取消超时定时器
		public void endState(){
			// Cancels by the shared task name, so only one state timeout exists at a time.
			AITimer.getInstance().cancelTimer("StateTimeoutTask");
		}
	}
	//fm搜索状态，包括默认、歌曲、歌手、专辑、风格
	public enum FMSreachState {
		/**
		 * Enum constants are single shared instances, so the search content set on a constant
		 * stays there until overwritten.
		 */
		SEARCH_NOTHING, SEARCH_SONGNAME, SEARCH_SINGER, SEARCH_ALBUM, SEARCH_SYTLE;

		private String mSearchContent;

		public void setSearchContent(String searchContent) {
			this.mSearchContent = searchContent;
		}

		public String getSearchContent() {
			return mSearchContent;
		}
	}
    //此类是为了监听FM状态变化而生
	public interface FmStateListener {
		/**
		 * Parameter types are boxed where needed because notifyAllListeners finds these methods by
		 * the runtime classes of the arguments.
		 */
		void onNextSongAction();
		void onNextRadioAction(Bundle bundle);
		void onUpdateAdapter(SongViewRecycleAdapter adapter);
		void onPlay();
		void onResume();
		void onPause();
		void onStop();
		void onError(Integer code);
		void onProgressGo(Float value);
		void onClearList();
		void onGotList();

	}

	/**
	 * Filled by getMusicInfo with song name, category label and image URL.
	 */
	public interface MusicInfoCallback{
        //得到歌曲名字，种类和图片
		void onMusicInfo(String song, String type, String imageUrl);
	}

	/**
	 * Forwards every state callback to all registered outer listeners through notifyAllListeners.
	 */
	private class InnerListener implements FmStateListener {
		@Override
		public void onNextRadioAction(Bundle bundle) {
				notifyAllListeners("onNextRadioAction", bundle);
		}

		@Override
		public void onNextSongAction() {
				notifyAllListeners("onNextSongAction");
		}

		@Override
		public void onUpdateAdapter(SongViewRecycleAdapter adapter) {
				notifyAllListeners("onUpdateAdapter", adapter);
		}

		@Override
		public void onPlay() {
				notifyAllListeners("onPlay");
		}

		@Override
		public void onResume() {
				notifyAllListeners("onResume");
		}

		@Override
		public void onPause() {
				notifyAllListeners("onPause");
		}

		@Override
		public void onStop() {
				notifyAllListeners("onStop");
		}

		@Override
		public void onError(Integer code) {
				notifyAllListeners("onError", code);
		}

		@Override
		public void onProgressGo(Float value) {
				notifyAllListeners("onProgressGo", value);
		}

		@Override
		public void onClearList() {
				notifyAllListeners("onClearList");
		}

		@Override
		public void onGotList() {
				notifyAllListeners("onGotList");
		}
	
	}
	//播放器回调
	private class KaolaAudioNotify implements BasePlayer.PlayerListener {

		@Override
		public void onReady() {
			// Starts only after queued TTS has finished, checking again every 1000 ms on the main
			// handler until isTTSFinish is true; FM_START_PLAY is posted before the player starts.
			if(isTTSFinish){
				sendEvent(FMEvent.FM_START_PLAY, null);
				PlayerManager.getInstance().start();
			}else {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						onReady();
					}
				},1000);
			}
		}

		@Override
		public void onComplete(int errCode) {
			AILog.d("FMStateMachine", "KaolaAudioNotify, onComplete()");
			// In single_play mode the current item is replayed directly without a state change;
			// other modes, or an empty list, advance with FM_USR_NEXT_SONG.
			if("single_play".equalsIgnoreCase(FmPreferences.getPlayMode())) {
				if(getCurrentMusicBean()!=null){
					PlayerManager.getInstance().play(getCurrentMusicBean());
				}else{
					sendEvent(FMEvent.FM_USR_NEXT_SONG, null);
				}
			}else{
				sendEvent(FMEvent.FM_USR_NEXT_SONG, null);
			}
			CountlyTracker.reportEvent(EventNameMapper.buildEvent("Fm","fmPlayMusicSucessful"));
		}

		@Override
		public void onProgressStr(float progress) {
			// Overwrites the shared bundle, so a progress message handled late shows the newest
			// rate.
			mBundle.putFloat("PLAY_PROC_RATE", progress);
			sendEvent(FMEvent.FM_PLAY_PROC, mBundle);

		}

	}

	
}
