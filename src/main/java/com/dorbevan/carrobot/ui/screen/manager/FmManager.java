/*
 * Turns voice and screen UI actions into events on the FM state machine, and keeps the screen
 * listeners in step with the player. The first play-type action builds the state machine, music
 * content, EventBus subscription, headset receiver and idle timer through fmCreated. Exit tears
 * these down again through destroyFm. While running, EventBus events from TTS, the speech system
 * and SD card removal pause, resume, duck or switch playback. Until the state machine exists,
 * isValidUIAction admits only the four actions that can create it, so callers should check it
 * before dispatching.
 */
package com.dorbevan.carrobot.ui.screen.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.AITimer;
import com.dorbevan.aibase.phone.NetworkStateUtil;
import com.dorbevan.ailbs.util.NoActionTimer;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.PageConstants;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.countly.EventNameMapper;
import com.dorbevan.carrobot.event.ActiveEvent;
import com.dorbevan.carrobot.event.SwitchEvent;
import com.dorbevan.carrobot.event.TtsEvent;
import com.dorbevan.carrobot.fm.FmMusicContentImpl;
import com.dorbevan.carrobot.fm.FmPreferences;
import com.dorbevan.carrobot.fm.MusicContent;
import com.dorbevan.carrobot.fm.bean.LocalMusicInfo;
import com.dorbevan.carrobot.kaola.fm.CategoryMapper;
import com.dorbevan.carrobot.kaola.fm.FmAudioManager;
import com.dorbevan.carrobot.kaola.fm.MusicHttpApi;
import com.dorbevan.carrobot.model.LocalMusicData;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.FmTTSInfo;
import com.dorbevan.carrobot.tts.bean.TTSInfo;
import com.dorbevan.carrobot.tts.bean.TipTTSInfo;
import com.dorbevan.carrobot.ui.fm.FmStateMachine;
import com.dorbevan.carrobot.ui.fm.SongViewRecycleAdapter;
import com.dorbevan.util.SearchMusicUtils;

import java.io.File;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FmManager extends BaseManager {

	private static final String TAG = "FmManager";

	/**
	 * Upper bound for FmPreferences.getChooseGuide(): the choose-guide prompt is queued on start
	 * only while that count is below 10.
	 */
	public static final int MAX_GUIDE_TIME = 10;
	
    /**
     * Bundle key for how many channels to move; onActionChangeChannel always puts 1.
     */
    public static final String KEY_MOVE_COUNT = "MOVE_COUNT";
    /**
     * Bundle key for the intro text handed to the state machine with FM_USR_NEXT_RADIO.
     */
    public static final String KEY_FIRST_IN = "is First in";

    /**
     * Every entry in mListeners is cast to this interface before a callback, so a registered
     * listener that does not implement it raises ClassCastException.
     */
    public interface FmListener extends BaseListener {

        void onRefreshFMTX();

        void onActionChangeChannel();

        void onCloseGuide();

        void onSetFav();

        void onCntDownGuide();

        void onActionMoveTitle(String channelID);

        void onExitAction(UIAction action);

        void onFmCreate();
    }


    /**
     * Null means FM is closed: fmCreated assigns it, destroyFm clears it, and most paths
     * null-check it before use.
     */
    private FmStateMachine mFSM;

    private static FmManager mFmManager;
    private SongViewRecycleAdapter mSongRecycleAdapter;

    private Context mContext;
    private MusicContent musicContent;
    /**
     * Set true on each fmCreated, so only the first network-loss error after start is spoken;
     * later ones stay silent.
     */
    private boolean isFirstError;
    // FM电台扫频中
    private boolean isSettingFmtxFreq = false;
    // FM电台扫频时音乐被暂停
    private boolean isFMTXTTSPause = false;
    /**
     * Created in fmCreated with a two-minute limit; next-song, next-radio and speech-system
     * takeover reset it so activity postpones the return to the main page.
     */
    private NoActionTimer noActionTimer;

    /**
     * The audio manager and song adapter are built once here and outlive destroyFm, so the same
     * adapter is reused on each restart.
     */
    private FmManager() {
        mContext = LauncherApplication.getContext();
        mFmAudioManager = new FmAudioManager(mContext);
        mSongRecycleAdapter = new SongViewRecycleAdapter(mContext);
    }

    /**
     * Lazy singleton; synchronized so concurrent first calls cannot build two instances.
     */
    public static synchronized FmManager getInstance() {
        if (null == mFmManager) {
            mFmManager = new FmManager();
        }
        return mFmManager;
    }

    /**
     * Bound to the Looper of the thread that constructs the singleton; used for error-TTS retries,
     * deferred resume and the idle jump to the main page.
     */
    private Handler mHandler = new Handler();

    /**
     * Registered with the state machine in fmCreated and removed in destroyFm; only next-song,
     * next-radio and error callbacks do work here.
     */
    FmStateMachine.FmStateListener mFSMListener = new FmStateMachine.FmStateListener() {
        // Tip waiting to be spoken; kept in a field so the delayed retry in playErrorTts can read
        // it.
        private TTSInfo errorTts = null;

        @Override
        public void onNextSongAction() {
            if (noActionTimer != null) {
                noActionTimer.reset();
            }
            // Drops the first card from the song adapter so the list advances with the player.
            mSongRecycleAdapter.removeFirstView();
        }

        @Override
        public void onNextRadioAction(Bundle mBundle) {
            if (noActionTimer != null) {
                noActionTimer.reset();
            }
        }

        @Override
        public void onUpdateAdapter(SongViewRecycleAdapter adapter) {
        }

        @Override
        public void onPlay() {

        }

        @Override
        public void onPause() {

        }

        @Override
        public void onResume() {

        }

        @Override
        public void onGotList() {

        }

        @Override
        public void onClearList() {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onError(Integer errCode) {
            // Maps error codes to tips: 0 speaks the network-loss tip only when the network is
            // really down and this is the first such error; 1, 2 and 3 speak their local or
            // no-list tips; any other code speaks nothing.
            AILog.d(TAG, "onError(), errCode:" + errCode);
            // 网络异常
            if (errCode == 0) {
                if (NetworkStateUtil.isNetWorkOK() == false) {
                    if (isFirstError) {
                        isFirstError = false;
                        errorTts = new TipTTSInfo((String) mContext.getResources()
                                .getText(R.string.fm_err_net_loss));
                    }else{
                        errorTts = null;
                    }
                }else{
                    errorTts = null;
                }
            } else if (errCode == 1) {
                // 本地歌曲为空
                errorTts = new TipTTSInfo((String) mContext.getResources().getText(R.string.fm_err_onlocal));
            } else if (errCode == 2) {
                // 本地歌曲播放结束
                errorTts = new TipTTSInfo((String) mContext.getResources()
                        .getText(R.string.fm_err_onlocal_timeout));
            } else if (errCode == 3) {
                // 没有相关的歌曲
                errorTts = new TipTTSInfo((String) mContext.getResources().getText(R.string.fm_err_nolist));
            } else {
                AILog.w(TAG, "unknown error code");
                errorTts = null;
            }

            if(errorTts != null){
                playErrorTts();
            }
        }

        // Polls once a second until the state machine reports its TTS finished, then speaks the
        // tip. If playback is still speaking for 2.5 s, the checks at 1 s and 2 s fail and the tip
        // plays at 3 s. The retries stop if mFSM becomes null.
        private void playErrorTts(){
            if(errorTts != null && mFSM != null) {
                AILog.i(TAG, "error tts is " + errorTts.getRefText());
                if (mFSM.isTTSFinish) {
                    TTSManager.getInstance().speak(errorTts);
                }else {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playErrorTts();
                        }
                    }, 1000);
                }
            }
        }

        @Override
        public void onProgressGo(Float progress) {
        }
    };


    /**
     * Events sent while FM is closed are dropped silently.
     */
    private void fsmSendEvent(FmStateMachine.FMEvent event, Bundle extras) {
        if (mFSM != null) {
            mFSM.sendEvent(event, extras);
        }
    }

    /**
     * argument0 goes in as the first integer argument; the second is always 0.
     */
    private void fsmSendEvent(FmStateMachine.FMEvent event, int argument0, Bundle extras) {
        if (mFSM != null) {
            mFSM.sendEvent(event, argument0, 0, extras);
        }
    }

    private void fsmSetMute(boolean mute) {
        if (mFSM != null) {
            mFSM.setMute(mute);
        }
    }

    private void fsmLowVolume(boolean b) {
        if (mFSM != null) {
            mFSM.setLowVolume(b);
        }
    }

    /**
     * With no state machine, only INI, PLAY, SET_CHANNEL and PLAYMUSIC are accepted, because their
     * handlers call fmCreated and build it. Once it exists, every action is accepted.
     */
    public boolean isValidUIAction(UIAction action) {
        boolean prepareFSM = true;
        if (mFSM == null) {
            final UIAction.ViewAction viewAction = action.getViewAction();
            switch (viewAction) {
                case VIEW_ACTION_INI:
                case VIEW_ACTION_PLAY:
                case VIEW_ACTION_SET_CHANNEL:
                case VIEW_ACTION_PLAYMUSIC:
                    AILog.d(TAG, "music start");
                    prepareFSM = true;
                    break;
                default:
                    prepareFSM = false;
                    break;
            }
        }
        return prepareFSM;
    }

    @Override
    public boolean onUIAction(UIAction action) {
        boolean valid = true;
        AILog.i(TAG, "mListeners.size()" + mListeners.size());
        if (super.onUIAction(action)) {
            if(!UIAction.ViewAction.VIEW_ACTION_RMS.equals(action.getViewAction())) {
                AILog.i(TAG, "fm接到动作：" + action.getViewAction() + " fsm是否为空：" + (null == mFSM));
            }
            UIAction.ViewAction actionType = action.getViewAction();
            switch (actionType) {
                case VIEW_ACTION_INI:
                case VIEW_ACTION_PLAY:
                    // 执行电台播放事件
                    onActionPlay(action);
                    break;
                case VIEW_ACTION_SET_CHANNEL:
                    // 执行切换电台频道事件
                    onActionSetChannel(action);
                    CountlyTracker.reportEvent(EventNameMapper.buildEvent("Fm", "fm.uiaction.nextradio"));
                    break;
                case VIEW_ACTION_PLAYMUSIC:
                    onActionPlayMusic(action);
                    break;
                case VIEW_ACTION_DIS:
                    onActionDis(action);
                    break;
                case VIEW_ACTION_PAUSE:
                    onActionPause(action);
                    break;
                case VIEW_ACTION_RESUME:
                    onActionResume(action);
                    break;
                case VIEW_ACTION_CHANGE_CHANNEL:
                    onActionChangeChannel(action);
                    CountlyTracker.reportEvent(EventNameMapper.buildEvent("Fm", "fm.uiaction.nextradio"));
                    break;
                case VIEW_ACTION_NEXT:
                    onActionNextSong(action);
                    CountlyTracker.reportEvent(EventNameMapper.buildEvent("Fm", "fm.uiaction.nextsong"));
                    break;
                case VIEW_ACTION_EXIT:
                    onActionExit(action);
                    valid = false;
                    break;
                case VIEW_ACTION_READY_FOR_SPEECH:
                    onReadyForSpeechAction(action);
                    break;
                case VIEW_ACTION_RECORDER_STOPPED:
                    onRecorderStop();
                    break;
                case VIEW_ACTION_VOLUME_UP:
                    onActionVolumeUp(action);
                    break;
                case VIEW_ACTION_VOLUME_DOWN:
                    onActionVolumeDown(action);
                    break;
                case VIEW_ACTION_MAINPAGE:
                    onActionMainPage(action);
                    valid = false;
                    break;
                case VIEW_ACTION_TIPS_MUSICPAGE:
                    getJumper().onPromptAction(action);
                    valid = false;
                    break;
                case VIEW_ACTION_ERROR_MUSICPAGE:
                    getJumper().onErrorTipAction(action);
                    valid = false;
                    break;
                case VIEW_ACTION_MUSIC_FAV:
                    onFavCurrentMusic();
                    CountlyTracker.reportEvent(EventNameMapper.buildEvent("Fm", "fm.uiaction.fav"));
                    {
                        AILog.i(TAG, "VIEW_ACTION_MUSIC_FAV");
                    }
                    break;
                case VIEW_ACTION_MUSIC_DEL:
                    AILog.i(TAG, "VIEW_ACTION_MUSIC_DEL");
                    onDeleteSong(action);
                    CountlyTracker.reportEvent(EventNameMapper.buildEvent("Fm", "fm.uiaction.del"));
                    break;
                // Both FMTX answers close the guide and resume; the flag passed to closeGuide is
                // only logged.
                case VIEW_ACTION_FMTX_ENABLE:
                    closeGuide(true);
                    onActionResume(action);
                    break;
                case VIEW_ACTION_FMTX_DISABLE:
                    closeGuide(false);
                    onActionResume(action);
                    break;
                // The confirm answer starts the visible countdown and the 20-second auto-answer
                // timer.
                case VIEW_ACTION_FMTX_CONFIRM:
                    cntDownCloseGuide();
                    break;
            }
        }
        if (!valid) {
            super.removeCachedUIAction(action);
        }
        return valid;
    }

    /**
     * On the local channel this only queues a TTS message and marks nothing. On other channels it
     * stores the current song as a favourite and tells the listeners.
     */
    private void onFavCurrentMusic() {
        if("fm_local".equals(FmPreferences.getChannel())) {
            mFSM.setTTSString(mContext.getResources().getString(R.string.fm_local_fav_tts));
        }else {
            if (null != musicContent && mFSM != null) {
                musicContent.setFav(mFSM.getCurrentMusicBean());
            }

            for (BaseListener listener : mListeners) {
                if (listener != null) {
                    ((FmListener) listener).onSetFav();
                }
            }
        }
    }

    /**
     * Online channels remove the song from the music content and skip. Local channels act only if
     * the file exists: they remove it from the content, delete the file, broadcast its path, drop
     * its LocalMusicData record and then skip. If the file is missing, nothing happens and the
     * song keeps playing.
     */
    private void onDeleteSong(UIAction action) {
        if(!"fm_local".equals(FmPreferences.getChannel())){
            if (null != musicContent && mFSM != null) {
                musicContent.deleteSong(mFSM.getCurrentMusicBean());
            }
            onActionNextSong(action);
        }else{
            LocalMusicInfo song = (LocalMusicInfo)mFSM.getCurrentMusicBean();
            File file = new File(song.getPath());
            if(file.exists()) {
                AILog.i(TAG, "delete laocal file:" + song.getPath());

                if (null != musicContent && mFSM != null) {
                    musicContent.deleteSong(mFSM.getCurrentMusicBean());
                }

                AILog.i(TAG,"is delete success?" + file.delete());

                // Tells other components which path was removed from storage.
                Intent intent = new Intent("com.dorbevan.action.DELECT_OUT_SDCARD_FILE");
                intent.putExtra("FilePath", song.getPath());
                mContext.sendBroadcast(intent);
                LocalMusicData.getInstance().deleteMusic(song.getId());
                onActionNextSong(action);
            }
        }
    }


    /**
     * Listeners start their countdown display; 20000 ms later the timer answers and resumes unless
     * closeGuide cancelled it first.
     */
    private void cntDownCloseGuide() {
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((FmListener) listener).onCntDownGuide();
            }
        }

        // The timer answers "不需要" as if the user had spoken it, then resumes. closeGuide cancels it
        // through the same "GuideTimeout" name, so the two names must stay equal.
        AITimer.getInstance().startTimer(new TimerTask() {
            @Override
            public void run() {
                SdsBrain.getInstance().sendUiInput("不需要");
                CountlyTracker.reportUiInput(true,PageConstants.PageIndicator.fm,"不需要",null);
                AILog.i(TAG,"set timeout");
                onActionResume(null);
            }
        },"GuideTimeout",20000);
    }


    /**
     * Clearing both guide flags keeps the guide cover from reappearing on the next play.
     */
    private void closeGuide(boolean set) {
        AILog.i(TAG, "set fmtx default :" + set);
        if (mFSM != null) {
            mFSM.isGuideCoverShown = false;
            mFSM.GuideWillShowWhenPlay = false;
        }
        AITimer.getInstance().cancelTimer("GuideTimeout");
            for (BaseListener listener : mListeners) {
                if (listener != null) {
                    ((FmListener) listener).onCloseGuide();
                }
            }
    }



    /**
     * Teardown runs before listeners are notified, so isFmOpen is already false when they react.
     */
    private void onActionExit(UIAction action) {
        AILog.d(TAG, "onActionExit()");
        destroyFm();
        onExitAction(action);
    }


    /**
     * Reads the first dbData entry. needEmpty turns true when any of song, singer, album or type
     * is set, which marks a search request and suppresses the channel-name prompt. Nothing is done
     * when no listener is attached.
     */
    private void onActionPlay(UIAction action) {//在fm控制面板的默认播放，播放第一个播放第一首曲目，并设置频道
        String channel = null;
        String song = null;
        String singer = null;
        String album = null;
        String type = null;
        String fm = null;

        boolean needEmpty = false;

        JSONArray jsonArray = action.getDbData();
        JSONObject songObject = null;

        if (mListeners == null || mListeners.size() == 0) {
            return;
        }

        if (mFSM != null) {
            mFSM.isUserPause = false;
        }

        channel = FmPreferences.getChannel();
        String firstInTTS = (String) mContext.getResources().getText(R.string.fm_firstin_ttshead);
        if (jsonArray != null) {//如果存在dbData，取出dbData中相关信息
            songObject = (JSONObject) jsonArray.opt(0);

            if (songObject != null) {
                song = songObject.optString("song");
                singer = songObject.optString("singer");
                album = songObject.optString("album");
                type = songObject.optString("type");
                fm = songObject.optString("fm");

                if(!TextUtils.isEmpty(song)){
                    needEmpty = true;
                }else if(!TextUtils.isEmpty(singer)){
                    needEmpty = true;
                }else if(!TextUtils.isEmpty(album)){
                    needEmpty = true;
                }else if(!TextUtils.isEmpty(type)){
                    needEmpty = true;
                }
            }
        }
        AILog.d(TAG, "onActionPlay(), songName:" + song);

        Bundle bundle = new Bundle();
        bundle.putCharSequence("song", song);
        bundle.putCharSequence("artist", singer);
        bundle.putCharSequence("album", album);
        bundle.putCharSequence("style", type);

        // A stored local channel with no local songs falls back to fm_music and prefixes the
        // no-local-songs tip to the intro.
        if (LocalMusicData.getInstance().isEmpty() && "fm_local".equals(channel)) {
            firstInTTS = mContext.getResources().getText(R.string.fm_err_onlocal) + firstInTTS;
            channel = "fm_music";
        }

        // Any dbData object forces a music channel: fm_local stays local, anything else becomes
        // fm_music. For example, a stored news-type channel with song "X" plays from fm_music.
        if (songObject != null) {
            if("fm_local".equals(channel)) {
                channel = "fm_local";
            }else {
                channel = "fm_music";
            }
        }
        AILog.d(TAG, "onActionPlay(), channel:" + channel);
        bundle.putCharSequence("fm_type", channel);

        actionMoveTitle(channel);

        // fmCreated builds the state machine on its first call and returns false, so the else
        // branch below runs with mFSM already set.
        if (fmCreated()) {
            String noneResultTTS = "";
            // While already running, an "fm" value is answered with the unsupported-switch prompt.
            // With no search terms, the channel name is spoken instead.
            if (!TextUtils.isEmpty(fm)) {
                noneResultTTS = "电台中不支持切换";
            }

            if(!needEmpty && TextUtils.isEmpty(noneResultTTS)) {
                noneResultTTS = CategoryMapper.FmChannelTable.getChannelName(channel);
            }

            if (!TextUtils.isEmpty(noneResultTTS)) {
                mFSM.setTTSString(noneResultTTS);
            }
            fsmSendEvent(FmStateMachine.FMEvent.FM_USR_PLAY, bundle);
        } else {
            // Before creation, an "fm" value is saved as the music source and replaces the intro
            // prefix.
            if(!TextUtils.isEmpty(fm)) {
                FmPreferences.setMusicSource(fm);
                firstInTTS = "播放电台";
            }
            if(!needEmpty) {
                mFSM.setTTSString(firstInTTS + CategoryMapper.FmChannelTable.getChannelName(channel));
            }


            // 初始化FM 并且发送开始播放的事件
            fsmSendEvent(FmStateMachine.FMEvent.FM_INIT_AND_PLAY, bundle);
        }
        // Search priority is song, then album, then singer, then type; with both album and singer
        // given, album wins.
        if(mFSM != null) {
            if (!TextUtils.isEmpty(song)) {
                mFSM.mSearSreachState = FmStateMachine.FMSreachState.SEARCH_SONGNAME;
                mFSM.mSearSreachState.setSearchContent(song);
            } else if (!TextUtils.isEmpty(album)) {
                mFSM.mSearSreachState = FmStateMachine.FMSreachState.SEARCH_ALBUM;
                mFSM.mSearSreachState.setSearchContent(album);
            } else if (!TextUtils.isEmpty(singer)) {
                mFSM.mSearSreachState = FmStateMachine.FMSreachState.SEARCH_SINGER;
                mFSM.mSearSreachState.setSearchContent(singer);
            } else if (!TextUtils.isEmpty(type)) {
                mFSM.mSearSreachState = FmStateMachine.FMSreachState.SEARCH_SYTLE;
                mFSM.mSearSreachState.setSearchContent(type);
            }
        }

    }

    /**
     * Keeps fm_local if stored, otherwise uses fm_music. If FM is running and the stored channel
     * already equals that type, it just skips a song. A stored non-music channel switches to
     * fm_music with an empty intro.
     */
    private void onActionPlayMusic(UIAction action) {//唤醒状态下播音乐，同时重置频道为音乐或本地
        AILog.d(TAG, "onActionPlayMusic()");
        String fmType = null;
        String TTSMessage = "";

        if (mFSM != null) {
            mFSM.isUserPause = false;
        }

        fmType = FmPreferences.getChannel();
        if (!"fm_local".equals(fmType)) {
            fmType = "fm_music";
        }

        Bundle b = new Bundle();

        // The intro prefix is set only when this call has just created the state machine.
        if (!fmCreated()) {

            TTSMessage = (String) mContext.getResources().getText(R.string.fm_firstin_ttshead);

        } else if (FmPreferences.getChannel().equals(fmType)) {
            onActionNextSong(null);
            actionMoveTitle(fmType);
            return;
        }

        AILog.d(TAG, "hasNoLocalMusic:" + LocalMusicData.getInstance().isEmpty() + "fmType?null:" + (fmType == null));

        // Same fallback as in onActionPlay: an empty local library redirects to fm_music with the
        // tip prefixed.
        if (LocalMusicData.getInstance().isEmpty() && "fm_local".equals(fmType)) {
            TTSMessage = mContext.getResources().getText(R.string.fm_err_onlocal)
                    + TTSMessage;
            fmType = "fm_music";
        }

        b.putString(KEY_FIRST_IN, TTSMessage);
        b.putCharSequence("fm_type", fmType);

        AILog.i(TAG, "FmStateMachine state : " + (mFSM == null));
        fsmSendEvent(FmStateMachine.FMEvent.FM_USR_NEXT_RADIO, b);

        actionMoveTitle(fmType);
    }


    /**
     * Tells each listener to move its title to the given channel.
     */
    private void actionMoveTitle(String fmType) {
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((FmListener) listener).onActionMoveTitle(fmType);
            }
        }
    }

    /**
     * isUserPause stops the speech-system release in the SwitchEvent handler from resuming
     * playback.
     */
    private void onActionPause(UIAction action) {
        AILog.d(TAG, "onActionPause()");
        if (mFSM != null) {
            mFSM.isUserPause = true;
        }
        fsmSendEvent(FmStateMachine.FMEvent.FM_USR_PAUSE, null);

    }

    /**
     * The resume is posted with no delay, so it runs after the current message on mHandler's
     * thread, including when the guide timer calls it. It is skipped while the speech system holds
     * audio; the SwitchEvent off branch resumes later.
     */
    private void onActionResume(UIAction action) {
        AILog.d(TAG, "onActionResume()");
        if (mFSM != null) {
            mFSM.isUserPause = false;
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mFSM != null && !mFSM.isSdsPause) {
                    fsmSendEvent(FmStateMachine.FMEvent.FM_USR_RESUME, null);
                }
            }
        }, 0);
    }


    /**
     * Clears the user pause so the skipped-to song plays.
     */
    private void onActionNextSong(UIAction action) {
        AILog.d(TAG, "onActionNextSong()");
        if (mFSM != null) {
            mFSM.isUserPause = false;
        }

        fsmSendEvent(FmStateMachine.FMEvent.FM_USR_NEXT_SONG, null);
    }

    /**
     * Listeners are told first. Then the channel after the stored one in the CategoryMapper table
     * is requested, one step over.
     */
    private void onActionChangeChannel(UIAction action) {
        AILog.d(TAG, "onActionChangeChannel()");

        if (mFSM != null) {
            mFSM.isUserPause = false;
        }

        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((FmListener) listener).onActionChangeChannel();
            }
        }

        Bundle b = new Bundle();
        b.putInt(KEY_MOVE_COUNT, 1);
        b.putCharSequence("fm_type", CategoryMapper.FmChannelTable.getNextChannel(FmPreferences.getChannel()));

        fsmSendEvent(FmStateMachine.FMEvent.FM_USR_NEXT_RADIO, b);
    }


    // 切换到动作数据中 "opt" 指定的频道，无法识别时使用默认频道
    private void onActionSetChannel(UIAction action) {
        AILog.d(TAG, "onActionSetChannel()");

        String fmType = null;
        String optString = null;

        if (mFSM != null) {
            mFSM.isUserPause = false;
        }

        // An empty array or a missing "opt" key throws JSONException, which is caught and leaves
        // optString null.
        JSONArray jsonArray = action.getDbData();

        if (jsonArray != null) {
            try {
                JSONObject songObject = (JSONObject) jsonArray.get(0);
                optString = (String) songObject.get("opt");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Bundle b = new Bundle();

        // First start: an unmapped label plays fm_music, with the no-local-songs tip before the
        // intro.
        if (!fmCreated()) {
            fmType = CategoryMapper.mapLabel(optString);
            String TTSFirstIn = (String) mContext.getResources().getText(R.string.fm_firstin_ttshead);

            AILog.d(TAG, "hasNoLocalMusic:" + LocalMusicData.getInstance().isEmpty() + "fmType?null:" + (fmType == null));

            if (fmType == null) {
                fmType = "fm_music";
                TTSFirstIn = mContext.getResources().getText(R.string.fm_err_onlocal) + TTSFirstIn;
            }

            b.putString(KEY_FIRST_IN, TTSFirstIn);

        } else {
            // Already running: the same channel only skips a song. An unmapped label keeps the
            // stored channel and speaks the combined no-local-songs intro.
            fmType = CategoryMapper.mapLabel(optString);
            if (FmPreferences.getChannel().equals(fmType)) {
                onActionNextSong(null);
                actionMoveTitle(fmType);
                return;
            }
            if (fmType == null) {
                fmType = FmPreferences.getChannel();

                String noLocalMusic = (String) mContext.getResources().getText(R.string.fm_err_onlocal);
                String switchNone = (String) mContext.getResources().getText(R.string.fm_firstin_ttshead);
                String turnFMTTS = noLocalMusic + switchNone;

                b.putString(KEY_FIRST_IN, turnFMTTS);
            }
        }
        b.putCharSequence("fm_type", fmType);
        AILog.i(TAG, "FmStateMachine state : " + (mFSM == null));
        fsmSendEvent(FmStateMachine.FMEvent.FM_USR_NEXT_RADIO, b);
        actionMoveTitle(fmType);
    }


    private void onReadyForSpeechAction(UIAction action) {
        AILog.d(TAG, "onReadyForSpeechAction()");
    }

    /**
     * Created in the constructor, so volume actions work even before FM starts.
     */
    FmAudioManager mFmAudioManager;

    private void onActionVolumeUp(UIAction action) {
        mFmAudioManager.raiseVolume();
    }

    private void onActionVolumeDown(UIAction action) {
        mFmAudioManager.lowerVolume();
    }


    private void onActionMainPage(UIAction action) {
        AILog.d(TAG, "onActionMainPage()");
        onExitAction(action);
    }

    /**
     * Switches to fm_music with no intro, moving the listeners' title first.
     */
    private void setDefaultRadio() {
        Bundle b = new Bundle();
        actionMoveTitle("fm_music");
        b.putCharSequence("fm_type", "fm_music");
        AILog.i(TAG, "FmStateMachine state : " + (mFSM == null));
        fsmSendEvent(FmStateMachine.FMEvent.FM_USR_NEXT_RADIO, b);
    }

    /**
     * Returns true only when the state machine and music content already exist. Otherwise it
     * builds everything, tells listeners onFmCreate, and returns false. Either mFSM or
     * musicContent being null triggers a full rebuild.
     */
    private boolean fmCreated() {

        boolean alreadyCreated = false;
        AILog.i(TAG, "FSM start");
        if (mFSM == null || musicContent == null) {

            SearchMusicUtils.loadList();
            SdsBrain.getInstance().sendFmStart();
            // Registration lets the onEventMainThread handlers below receive ActiveEvent, TtsEvent
            // and SwitchEvent; destroyFm unregisters it.
            de.greenrobot.event.EventBus.getDefault().register(this);
            registerHeadsetPlugReceiver(mContext);
            musicContent = new FmMusicContentImpl();
            mFSM = FmStateMachine.getInstance();
            mFSM.setMusicContent(musicContent);
            mFSM.registerListener(mFSMListener);
            mFSM.setAdapter(mSongRecycleAdapter);
            // Reset for each new session so the first network error and first TTS are treated
            // afresh.
            isFirstError = true;
            mFSM.isFirstTTS = true;
            AILog.i(TAG, "getChooseGuideTime" + FmPreferences.getChooseGuide());
            // For example, a stored count of 9 queues the guide prompt, while 10 does not.
            if( FmPreferences.getChooseGuide() < MAX_GUIDE_TIME) {
                String guideText = (String)mContext.getResources().getText(R.string.fm_choose_guide_tts);
                mFSM.ttsInfo = new FmTTSInfo(guideText);
                mFSM.musicStartTTSList.add(mFSM.ttsInfo);
            }
            // With no local songs, the alternate channel table is used, which changes what
            // mapLabel and getNextChannel return.
            if (LocalMusicData.getInstance().isEmpty()) {
                AILog.i(TAG, "noloacal set");
                CategoryMapper.useAltTable();
            } else {
                CategoryMapper.useDefaultTable();
            }

            // 2 * 60 * 1000 = 120000 ms. On timeout, and only while the FM screen is shown, the
            // jump to the main page is posted to mHandler and the timer is cancelled.
            noActionTimer = new NoActionTimer("fmscreenout", 2 * 60 * 1000);
            noActionTimer.start(new NoActionTimer.ActionListener() {
                @Override
                public void onTimeout() {
                    AILog.i(TAG, "noActionTimer onTimeOut");
                    if (mFSM != null && mFSM.isInFMScreen) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                getJumper().onMainAction(new UIAction());
                                noActionTimer.cancel();
                            }
                        });
                    }
                }
            });

            for (BaseListener listener : mListeners) {
                if (listener != null) {
                    ((FmListener) listener).onFmCreate();
                }
            }
            // false here means "created by this call", which callers use to pick first-start
            // prompts.
            alreadyCreated = false;
        } else {
            alreadyCreated = true;
        }

        return alreadyCreated;
    }

    /**
     * Undoes fmCreated only when a state machine exists, so a second call does nothing. It also
     * requests the blacklist, counts one use, and shuts the state machine down before dropping it.
     * musicContent is kept, but the next fmCreated still rebuilds everything because mFSM is null.
     */
    private void destroyFm() {

        AILog.i(TAG, "FSM end");

        if (mFSM != null) {
            if(noActionTimer != null) {
                noActionTimer.cancel();
            }
            unregisterHeadsetPlugReceiver(mContext);
            de.greenrobot.event.EventBus.getDefault().unregister(this);
            new MusicHttpApi(mContext).getBlackList();
            FmPreferences.incrementUsedTime();
            mFSM.shutDown();

            mFSM.unRegisterListener(mFSMListener);
            mFSM = null;
        }

    }

    /**
     * Only logs; the action is accepted with no effect.
     */
    private void onActionDis(UIAction action) {
        AILog.d(TAG, "onActionDis()");
    }

    /**
     * Listeners hear about the exit first; then the base class decides whether to jump to the main
     * page.
     */
    private void onExitAction(UIAction action) {
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((FmListener) listener).onExitAction(action);
            }
        }
        if (goToMainPageWhenExit(action)) {
            getJumper().onMainAction(new UIAction());
        }
    }

    /**
     * Open means a state machine exists, that is, between fmCreated and destroyFm.
     */
    public boolean isFmOpen() {
        return mFSM != null;
    }

    /**
     * 如果SD卡拔出，则切换到音乐频道
     */
    public void onEventMainThread(ActiveEvent event) {
        // Acts only when FM is open on the local channel: it switches to fm_music with the
        // SD-card-removed tip as the intro.
        if (event.isActive()) {
            if (mFSM != null && "fm_local".equals(FmPreferences.getChannel())) {
                Bundle b = new Bundle();
                b.putString(KEY_FIRST_IN, mContext.getResources().getString(R.string.fm_sdcardout_inloacal));
                actionMoveTitle("fm_music");
                b.putCharSequence("fm_type", "fm_music");
                AILog.i(TAG, "FmStateMachine state : " + (mFSM == null));
                fsmSendEvent(FmStateMachine.FMEvent.FM_USR_NEXT_RADIO, b);
            }
        }
    }

    /**
     * 设置mFSM是否处于TTS状态，根据TTS调整MUSIC音量
     */
    public void onEventMainThread(TtsEvent event) {
        // Music is ducked while any TTS speaks and restored when it ends; isTTSRunning mirrors
        // this for the state machine.
        if (event.isSilent()) {
            AILog.d(TAG, "TTSEvent, NavTTSEvent TTS end");
            fsmLowVolume(false);
            if (mFSM != null) {
                mFSM.isTTSRunning = false;
            }
        } else {
            AILog.d(TAG, "TTSEvent, NavTTSEvent TTS start");
            fsmLowVolume(true);
            if (mFSM != null) {
                mFSM.isTTSRunning = true;
            }
        }
    }

    public void onEventMainThread(SwitchEvent event) {//接手SDS音频管理器状态的变化，进行数值更新
        // Speech-system takeover pauses playback, resets the idle timer and sets isSdsPause.
        // Release clears the flag and resumes unless the user or the FMTX flag paused it.
        if (event.isOn()) {
            // SDS占用
            AILog.d(TAG, "VolumeDownEvent, pause music");
            fsmSendEvent(FmStateMachine.FMEvent.FM_USR_PAUSE, null);
            if (noActionTimer != null) {
                noActionTimer.reset();
            }
            if (mFSM != null) {
                mFSM.isSdsPause = true;
            }
        } else {
            // SDS不占用
            AILog.d(TAG, "VolumeDownEvent, resume music isUserPause:" + isUserPause() +",isFMTXTTSPause:" + isFMTXTTSPause );
            if (mFSM != null) {
                mFSM.isSdsPause = false;
                if (isUserPause() == false && isFMTXTTSPause == false) { // 不为用户暂停，则恢复
                    fsmSendEvent(FmStateMachine.FMEvent.FM_USR_RESUME, null);
                }
            }
        }

    }

    /**
     * Reports false when FM is closed.
     */
    private boolean isUserPause() {
        boolean userPause = false;
        if (mFSM != null) {
            AILog.i(TAG, "mFSM.isSdsPause = " + mFSM.isUserPause);
            userPause = mFSM.isUserPause;
        }

        return userPause;
    }

    public SongViewRecycleAdapter getSongAdapter() {
        return mSongRecycleAdapter;
    }


    /**
     * ACTION_AUDIO_BECOMING_NOISY is the platform broadcast sent when audio is about to move to
     * the speaker, such as when headphones are unplugged.
     */
    private void registerHeadsetPlugReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        context.registerReceiver(headsetPlugReceiver, intentFilter);
    }



    /**
     * Must pair with registerHeadsetPlugReceiver; it is called only from destroyFm after a state
     * machine existed.
     */
    private void unregisterHeadsetPlugReceiver(Context context) {
        context.unregisterReceiver(headsetPlugReceiver);
    }

    /**
     * 监听耳机的拔出事件
     */
    private BroadcastReceiver headsetPlugReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                handleHeadsetDisconnected();
            }
        }
    };

    /**
     * 处理拔出耳机的事件
     */
    private void handleHeadsetDisconnected() {
        // Pauses through the speech-system message path rather than sending an event to the state
        // machine directly.
        SdsSampleMessages.pauseAudio();
    }

    @Override
    public void destroy() {
        mListeners.clear();

        destroyFm();

        super.destroy();
    }
}
