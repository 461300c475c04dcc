/*
 * Runs the FM radio screen: a Gallery of channel tabs above a horizontal list of song cards. The
 * screen registers an FmStateEventHandler with FmStateMachine and itself with FmManager, and their
 * callbacks switch between the song list and a tip text, update play, pause and progress, and ask
 * for tab moves. A tab move goes from calcMoveCount (which sets aimIdx) to actionMoveTitle (which
 * posts a Gallery selection) to TitleSelectListener, which brings mTitleSelectTab back in line
 * with aimIdx. A tab change made by the user instead posts titleChannelRunnable, which requests a
 * channel from the tab's text. onCreateView must run before the other lifecycle and key methods,
 * because it creates the handler, the state machine reference and the views they use.
 */
package com.dorbevan.carrobot.ui.screen;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.PageConstants;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.bluetoothsync.le.BtLeCommServiceConnector;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.fm.FmPreferences;
import com.dorbevan.carrobot.kaola.fm.CategoryMapper;
import com.dorbevan.carrobot.kaola.fm.CategoryMapper.FmChannelTable;
import com.dorbevan.carrobot.model.LocalMusicData;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.TTSInfo;
import com.dorbevan.carrobot.ui.fm.FmStateMachine;
import com.dorbevan.carrobot.ui.fm.SongRecyclerView;
import com.dorbevan.carrobot.ui.fm.SongViewRecycleAdapter;
import com.dorbevan.carrobot.ui.fm.TitleGallery;
import com.dorbevan.carrobot.ui.fm.TitleViewAdapter;
import com.dorbevan.carrobot.ui.screen.manager.FmManager;
import com.dorbevan.carrobot.ui.wechat.WeChatCommonGestureTipView;
import com.dorbevan.util.PrefHelper;

import java.util.Arrays;

public class FmScreenView extends BaseScreenView implements FmManager.FmListener {
    private static final String TAG = "FmScreenView";
    /**
     * Set when a posted selection runs and when the user changes tab; their difference feeds
     * delayTime in actionMoveTitle and the logs.
     */
    private long startScrollTime = 0;
    private long endScrollTime = 0;
    private boolean isWaitResult = false;
    private TextView mTextView;
    /**
     * Index of the tab the screen treats as selected, kept between 0 and the table length minus 1;
     * when it differs from aimIdx, a tab move is still pending.
     */
    private int mTitleSelectTab = 0;
    private int aimIdx = 0;
    /**
     * Parallel channel tables indexed by tab position, shared by every instance and reloaded in
     * onCreateView after CategoryMapper picks a table.
     */
    public static String[] TAB_SDSBRAIN_ACTION;
    public static String[] TAB_FM_NAMES;
    public static String[] TAB_FM_TYPES;

    private Context mContext;
    private Handler mHandler;
    private FmStateMachine mFSM;
    private FmStateEventHandler fmscreenListener;
    private SongViewRecycleAdapter mSongRecycleAdapter;
    private SongRecyclerView mSongViewRecycle;
    private TitleViewAdapter mTitleAdapter;
    private Gallery mTitleGallery;
    private WeChatCommonGestureTipView mGestureTipView;

    private String titleStr;

    static {
        TAB_SDSBRAIN_ACTION = FmChannelTable.getSdsBrainActions();
        TAB_FM_NAMES = FmChannelTable.getNames();
        TAB_FM_TYPES = FmChannelTable.getTypes();
    }

    public FmScreenView(Context context) {
        this(context, null);
    }

    public FmScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Finds the tab index for fmType and returns how many steps it lies before the current tab,
     * wrapping around. The loop is bounded by TAB_SDSBRAIN_ACTION but reads TAB_FM_TYPES, so both
     * tables must have the same length.
     */
    private int calcMoveCount(String fmType) {
        int moveCount = 0;
        int i = 0;
        for (i = 0; i < TAB_SDSBRAIN_ACTION.length; i++) {
            if (TAB_FM_TYPES[i].equals(fmType)) {
                break;
            }
        }
        AILog.d(TAG, "calcMoveCount(String fmType) i:" + i + " ;TAB_SDSBRAIN_ACTION.length: " + TAB_SDSBRAIN_ACTION.length);
        // If the type is not found, aimIdx points at the last tab and moveCount stays 0.
        if (i < TAB_SDSBRAIN_ACTION.length) {
            aimIdx = i;
        } else {
            aimIdx = TAB_SDSBRAIN_ACTION.length - 1;
        }

        if (i < TAB_SDSBRAIN_ACTION.length) {
            // Adding the length keeps the dividend non-negative; for example, with current tab 1,
            // target 3 and 5 tabs, the result is (1 - 3 + 5) % 5 = 3.
            moveCount = (mTitleSelectTab - i + TAB_FM_TYPES.length) % TAB_FM_TYPES.length;
        }
        AILog.d(TAG, "calcMoveCount(), move count:" + moveCount);
        return moveCount;
    }

    /**
     * Posts a Gallery selection toward aimIdx when it differs from the current tab; moveCount only
     * changes delayTime, which for -1 is the last scroll duration times 1.5, capped at 200 ms (a
     * 100 ms scroll gives 150).
     */
    private void actionMoveTitle(int moveCount) {
        int delayTime = 100;

        if (moveCount == -1) {
            delayTime = (int) ((endScrollTime - startScrollTime) * 15 / 10);
            if (delayTime > 200 || delayTime <= 0) {
                delayTime = 200;
            }
        }
        AILog.d(TAG, "actionMoveTitle --- aimIdx: " + aimIdx + " mTitleSelectTab:" + mTitleSelectTab + "; delayTime: " + delayTime);

        if (aimIdx != mTitleSelectTab) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again at run time because the selection listener may have synced the
                    // two indexes between the post and the run.
                    if (aimIdx != mTitleSelectTab) {
                        AILog.d(TAG, "SelectTab start,delay is " + (endScrollTime - startScrollTime));
                        startScrollTime = System.currentTimeMillis();
                        // The position is offset by one table length; the listener turns it back
                        // into a tab index with a modulo, so with aimIdx 2 and 5 tabs, position 7
                        // gives 7 % 5 = 2.
                        mTitleGallery.setSelection(aimIdx + TAB_FM_TYPES.length);
                        AILog.d(TAG, "actionMoveTitle - setSelection:" + mTitleSelectTab + " ,aimIdx: " + aimIdx
                                + ",getSelectedItemPosition: " + mTitleGallery.getSelectedItemPosition());
                    }
                }
            });
        }
    }

    private void viewInit() {
        mTitleSelectTab = 0;
    }

    @Override
    public void onCreateView(Context context) {
        AILog.d(TAG, "onCreateView");

        mContext = context;
        mHandler = new Handler();
        mFSM = FmStateMachine.getInstance();

        // With no local music, CategoryMapper switches to its alternate channel table.
        if (LocalMusicData.getInstance().isEmpty()) {
            AILog.i(TAG, "noloacal set");
            CategoryMapper.useAltTable();
        } else {
            CategoryMapper.useDefaultTable();
        }
        TAB_SDSBRAIN_ACTION = FmChannelTable.getSdsBrainActions();
        TAB_FM_NAMES = FmChannelTable.getNames();
        TAB_FM_TYPES = FmChannelTable.getTypes();

        fmscreenListener = new FmStateEventHandler();
        // Registered before showViewState sends FM_INIT_AND_PLAY, so this screen receives the
        // state machine's callbacks for that event.
        mFSM.registerListener(fmscreenListener);

        View.inflate(mContext, R.layout.screen_fm_view, this);
        mTextView = (TextView) findViewById(R.id.no_local_music_tip);
        mGestureTipView = (WeChatCommonGestureTipView) findViewById(R.id.fm_gesture_view);
        mGestureTipView.setStyle(R.style.FmChangeChannelGestureStyle);
        findViewById(R.id.song_part).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SdsSampleMessages.sendLuoBoResult();
            }
        });
        mSongViewRecycle = (SongRecyclerView) findViewById(R.id.song_listview);

        // Horizontal layout for the song cards.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext) {
            @Override
            public boolean canScrollHorizontally() {
                return true;
            }
        };
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        mSongViewRecycle.setLayoutManager(linearLayoutManager);

        // The adapter belongs to FmManager and is shared; onStop clears it and onFmCreate hands it
        // to the state machine.
        mSongRecycleAdapter = FmManager.getInstance().getSongAdapter();
        AILog.i(TAG, "mFSM.getState()" + mFSM.getState());
        Log.i(TAG, "mSongRecycleAdapter, index:" + mSongRecycleAdapter.getItemCount());
        mSongViewRecycle.setAdapter(mSongRecycleAdapter);

        mTitleGallery = (TitleGallery) findViewById(R.id.gallery);
        resetTitle();

        FmManager.getInstance().registerListener(this);
        showViewState();
    }

    /**
     * 尚未播放时显示提示文字并请求初始化播放
     */
    private void showViewState() {
        FmStateMachine.FMState fmState = mFSM.getState();
        // Only these three states count as not playing yet; in any other state the visibility is
        // left as the layout sets it.
        if (fmState == FmStateMachine.FMState.FM_REQUESTING || fmState == FmStateMachine.FMState.FM_IDLE
                || fmState == FmStateMachine.FMState.FM_LOADING) {
            mSongViewRecycle.setVisibility(View.GONE);
            mTextView.setVisibility(View.VISIBLE);
            fsmSendEvent(FmStateMachine.FMEvent.FM_INIT_AND_PLAY, null);
        }
    }

    /**
     * Rebuilds the tab adapter and the tab geometry from the current TAB_FM_NAMES and resets the
     * selected tab to 0.
     */
    private void resetTitle() {
        AILog.i(TAG, "resetTitle() aimIdx:" + aimIdx);
        DisplayMetrics dm = getResources().getDisplayMetrics();

        double galleryHorizontalMargin = 2 * getResources().getDimension(R.dimen.fm_title_margin);
        // Each tab gets an equal share of the screen width minus both margins; for example, (1080
        // - 2 × 40) / 5 = 200 px.
        int width = (int) ((dm.widthPixels - galleryHorizontalMargin) / TAB_FM_NAMES.length);

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mTitleGallery.getLayoutParams();
        // The negative left margin moves the Gallery's left edge off screen by all but one tab
        // width, which is -800 px for the example above.
        lp.setMargins(-width * (TAB_FM_NAMES.length - 1), lp.topMargin, lp.rightMargin,
                lp.bottomMargin);

        mTitleAdapter = new TitleViewAdapter(getContext(), Arrays.asList(TAB_FM_NAMES));
        mTitleAdapter.setWidth(width);
        mTitleGallery.setAdapter(mTitleAdapter);
        // mTitleSelectTab is reset before the listener is attached, but aimIdx keeps its value, so
        // a mismatch is finished later by onResume.
        viewInit();
        mTitleGallery.setSelected(true);
        mTitleGallery.setOnItemSelectedListener(new TitleSelectListener());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AILog.d(TAG, "onKeyDown:" + keyCode + ", isGuideCoverShown:"
                + FmStateMachine.getInstance().isGuideCoverShown);
        boolean ret = super.onKeyDown(keyCode, event);

        // 蒙层显示时，左右键用于回答引导
        if (FmStateMachine.getInstance().isGuideCoverShown) {
            switch (keyCode) {
                // 方向键控制：左，不需要
                case KeyEvent.KEYCODE_DPAD_LEFT: { // 21：左
                    onKeyEventNeg();
                    break;
                }
                // 方向键控制：右，设置好了
                case KeyEvent.KEYCODE_DPAD_RIGHT: { // 22：右
                    onKeyEventPos();
                    break;
                }
            }
        } else {
            switch (keyCode) {
            // 回车键：唤醒
            case KeyEvent.KEYCODE_ENTER: // 66：回车
            {
                onKeyEventEnter();
                break;
            }
            // 方向键控制：左，下一电台
            case KeyEvent.KEYCODE_DPAD_LEFT: { // 21：左
                onKeyEventNextRadio();
                break;
            }
            // 方向键控制：右，下一歌曲
            case KeyEvent.KEYCODE_DPAD_RIGHT: { // 22：右
                onKeyEventNextSong();
                break;
            }

            case KeyEvent.KEYCODE_BACK: // 4：后退
            case KeyEvent.KEYCODE_DPAD_UP: // 19：上
                // Only the press opens the home page, so the matching key release does not trigger
                // it again.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    SdsSampleMessages.goHomePage();
                    return true;
                }
                break;
            }
        }

        return ret;
    }

    private void onKeyEventNeg() {
        // Ignored unless a guide countdown is running; onCntDownGuide sets the flag and
        // onCloseGuide clears it.
        if (isWaitResult) {
            SdsBrain.getInstance().sendUiInput("不需要");
            CountlyTracker.reportUiAction(PageConstants.PageIndicator.fm, "不需要", null);
            AILog.i(TAG, "set FMTX_NEGTIVE");
        }
    }

    private void onKeyEventPos() {
        if (isWaitResult) {
            SdsBrain.getInstance().sendUiInput("设置好了");
            CountlyTracker.reportUiAction(PageConstants.PageIndicator.fm, "设置好了", null);
            AILog.i(TAG, "set FMTX_POSTIVE");
        }
    }

    /**
     * Sends a wake-up and then blocks further Enter presses until onResume calls
     * acceptKeycodeEvent again.
     */
    private void onKeyEventEnter() {
        if (super.isAcceptKeycodeEvent()) {
            SdsBrain.getInstance().sendEnterInput();
            super.tmpRejectKeycodeEvent(); // 唤醒后不接受enter事件
            AILog.i(TAG, "识别到了唤醒");
        } else {
            AILog.w(TAG, "忽略唤醒事件");
        }
    }

    private void onKeyEventNextRadio() {
        AILog.d(TAG, "onKeyEventNextRadio()");
        // Channel stepping by key is ignored while the BLE link is connected; the same guard
        // applies to next song.
        if (!BtLeCommServiceConnector.getInstance().isConnected()) {
            Bundle bundle = new Bundle();
            // The bundle carries a step of 1 and the type of the channel saved in FmPreferences
            // for the state machine.
            bundle.putInt("MOVE_COUNT", 1);
            bundle.putCharSequence("fm_type", FmChannelTable
                    .getType(FmPreferences.getChannel()));

            fsmSendEvent(FmStateMachine.FMEvent.FM_USR_NEXT_RADIO, bundle);
        }
    }

    private void onKeyEventNextSong() {
        AILog.d(TAG, "onKeyEventNextSong()");
        if (!BtLeCommServiceConnector.getInstance().isConnected()) {
            fsmSendEvent(FmStateMachine.FMEvent.FM_USR_NEXT_SONG, null);
        }
    }

    /**
     * Guards against key or lifecycle calls that arrive before onCreateView has set mFSM.
     */
    private void fsmSendEvent(FmStateMachine.FMEvent event, Bundle bundle) {
        if (mFSM != null) {
            mFSM.sendEvent(event, bundle);
        }
    }

    @Override
    public void onStart(Bundle bundle) {
        AILog.d(TAG, "onStart()");
        if (mFSM != null) {
            // The guide is flagged to appear on play once FM has been used at least once and the
            // first FM-TX setup preference is set.
            if (FmPreferences.getUsedTime() >= 1
                    && PrefHelper.isFirstSetFmTx(LauncherApplication.getAppContext())) {
                mFSM.GuideWillShowWhenPlay = true;
            }
        }
    }

    @Override
    public void onResume(Bundle bundle) {
        AILog.d(TAG, "onResume()");
        // Re-enables Enter after onKeyEventEnter blocked it.
        super.acceptKeycodeEvent();

        // Finishes a tab move that was requested while the screen was not showing.
        if (aimIdx != mTitleSelectTab) {
            actionMoveTitle(1);
        }

        if (mFSM != null) {
            mFSM.isInFMScreen = true;
        }
    }

    @Override
    public void onPause() {
        AILog.d(TAG, "onPause()");
        if (mFSM != null) {
            mFSM.isInFMScreen = false;
        }
        // Drops queued FM speech so it does not play after the screen leaves.
        TTSManager.getInstance().clear(TTSInfo.TTSType.FmType);
    }

    @Override
    public Bundle onStop() {
        AILog.d(TAG, "onStop()");
        // Empties the shared song adapter and cancels the pending guide; returning null saves no
        // state.
        if (mSongRecycleAdapter != null) {
            mSongRecycleAdapter.clear();
        }
        if (mFSM != null) {
            mFSM.GuideWillShowWhenPlay = false;
        }
        return null;
    }

    @Override
    public void onDestroy() {
        AILog.d(TAG, "onDestroy()");
        // mFSM is not null-checked here, so onDestroy relies on onCreateView having run.
        mFSM.unRegisterListener(fmscreenListener);

        FmManager.getInstance().unRegisterListener(this);
    }

    private void onExit(final UIAction action) {}

    /**
     * 处理FmScreen与状态机之间的通信
     */
    private class FmStateEventHandler implements FmStateMachine.FmStateListener {

        @Override
        public void onNextRadioAction(Bundle bundle) {
            // The handler reads the channel type from the bundle, moves the tab to it and stops
            // the card's rotation.
            String fmType = bundle.getString("fm_type");
            actionMoveTitle(calcMoveCount(fmType));
            mSongRecycleAdapter.stopRoted();
        }

        @Override
        public void onNextSongAction() {
            mSongRecycleAdapter.stopRoted();
            AILog.i(TAG, "move Item success");
        }

        @Override
        public void onUpdateAdapter(SongViewRecycleAdapter adapter) {
            AILog.d(TAG, "SongViewAdapter si reset");
            mSongViewRecycle.setAdapter(adapter);
        }

        @Override
        public void onPlay() {
            // Playback has started, so the song cards replace the tip text.
            mSongRecycleAdapter.setPlayState();
            mTextView.setVisibility(View.GONE);
            mSongViewRecycle.setVisibility(View.VISIBLE);
        }

        @Override
        public void onResume() {
            mSongRecycleAdapter.setPlayState();
            requestFocus();
        }

        @Override
        public void onPause() {
            mSongRecycleAdapter.setPauseState();
        }

        @Override
        public void onStop() {}

        @Override
        public void onError(Integer errCode) {
            AILog.d(TAG, "onError(), errCode:" + errCode);
            // The list is shown first; codes 1 to 3 then swap it for a message, while 0 and any
            // other code leave it visible.
            mSongViewRecycle.setVisibility(View.VISIBLE);
            if (errCode == 0) {
                // unknow
            } else if (errCode == 1) {
                mTextView.setVisibility(View.VISIBLE);
                mTextView.setText(getResources().getText(R.string.fm_err_onlocal));
                mSongViewRecycle.setVisibility(View.GONE);
            } else if (errCode == 2) {
                mTextView.setVisibility(View.VISIBLE);
                mTextView.setText(getResources().getText(R.string.fm_err_onlocal_timeout));
                mSongViewRecycle.setVisibility(View.GONE);
            } else if (errCode == 3) {
                String temp = (String) getResources().getText(R.string.fm_err_nolist);
                mTextView.setVisibility(View.VISIBLE);
                mTextView.setText(temp);
                mSongViewRecycle.setVisibility(View.GONE);
            }
        }

        @Override
        public void onProgressGo(Float progress) {
            if (mSongRecycleAdapter != null) {
                // The time label is always "00:00"; only the progress fraction changes.
                mSongRecycleAdapter.setProgress("00:00", progress);
            }
        }

        @Override
        public void onClearList() {
            AILog.d(TAG, "onClearList()");
            mSongViewRecycle.setVisibility(View.GONE);
            mTextView.setVisibility(View.VISIBLE);
            mTextView.setText(getResources().getText(R.string.fm_no_list_temp));
        }

        @Override
        public void onGotList() {
            AILog.d(TAG, "onGotList()");
            mTextView.setVisibility(View.GONE);
            mSongViewRecycle.setVisibility(View.VISIBLE);
        }
    }

    // 设置TAB的监听
    private class TitleSelectListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The Gallery position is reduced modulo the tab count to give the tab index.
            int hightLightPos = mTitleGallery.getSelectedItemPosition()
                    % mTitleAdapter.getDataCount();
            AILog.d(TAG, "SelectTab:" + mTitleSelectTab + ", aimIdx: " + aimIdx
                    + ", hightLightPos: " + hightLightPos + ", getSelectedItemPosition: "
                    + mTitleGallery.getSelectedItemPosition() + " "
                    + ((TextView) view).getText().toString());
            // No move was pending, but the highlight changed, so the user scrolled: the new tab is
            // adopted, and removing earlier callbacks means only the last tab of a quick swipe
            // requests a channel, 300 ms later.
            if (hightLightPos != mTitleSelectTab && aimIdx == mTitleSelectTab) {
                aimIdx = hightLightPos;
                endScrollTime = System.currentTimeMillis();
                if (view instanceof TextView) {
                    String stitle = ((TextView) view).getText().toString();
                    titleStr = stitle;
                    mHandler.removeCallbacks(titleChannelRunnable);
                    mHandler.postDelayed(titleChannelRunnable, 300);
                }
                mTitleSelectTab = aimIdx;
            } else if (aimIdx != mTitleSelectTab) {
                if (view instanceof TextView) {
                    String stitle = ((TextView) view).getText().toString();
                    if (stitle == TAB_FM_TYPES[aimIdx]) {
                        titleStr = stitle;
                        mHandler.removeCallbacks(titleChannelRunnable);
                        mHandler.postDelayed(titleChannelRunnable, 300);
                    }
                }
                mTitleSelectTab = aimIdx;
            }
            AILog.d(TAG, "onItemSelected ... mTitleSelectTab:" + mTitleSelectTab);
            // The adapter redraws its highlight for the tab now selected.
            mTitleAdapter.onItemSelected(mTitleSelectTab);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            AILog.d(TAG, "onNothingSelected ");
        }
    }

    /**
     * Requests a channel from the selected tab's text by keyword; the first matching keyword in
     * the order shown wins, and empty or unmatched text sends nothing.
     */
    Runnable titleChannelRunnable = new Runnable() {
        @Override
        public void run() {
            if (TextUtils.isEmpty(titleStr) == false) {
                if (titleStr.indexOf("搞笑") >= 0) {
                    SdsSampleMessages.playFunnyChannel();
                } else if (titleStr.indexOf("音乐") >= 0) {
                    SdsSampleMessages.playMusicChannel();
                } else if (titleStr.indexOf("脱口秀") >= 0) {
                    SdsSampleMessages.playTalkShowChannel();
                } else if (titleStr.indexOf("新闻") >= 0) {
                    SdsSampleMessages.playNewsChannel();
                } else if (titleStr.indexOf("本地") >= 0) {
                    SdsSampleMessages.playLocalChannel();
                }
            }
        }
    };

    /**
     * These recorder and TTS callbacks from FmManager have no effect on this screen.
     */
    @Override
    public void onRecorderStart() {}

    @Override
    public void onRecorderStop() {}

    @Override
    public void onRecorderDetectVoice() {}

    @Override
    public void onRecorderRms(float rms) {}

    @Override
    public void onRecorderError(int error) {}

    @Override
    public void onRecorderResult(String query) {}

    @Override
    public void onTTSContent(String ttsContent) {}

    /**
     * Moves the tabs to the channel type the state machine names.
     */
    @Override
    public void onActionMoveTitle(String fmType) {
        actionMoveTitle(calcMoveCount(fmType));
    }

    @Override
    public void onActionChangeChannel() {
        // Moves the tabs to the type of the channel saved in FmPreferences.
        actionMoveTitle(calcMoveCount(FmChannelTable.getType(FmPreferences.getChannel())));
    }

    @Override
    public void onSetFav() {
        mSongRecycleAdapter.setFav();
    }

    @Override
    public void onRefreshFMTX() {}

    @Override
    public void onExitAction(UIAction action) {
        onExit(action);
    }

    @Override
    public void onFmCreate() {
        viewInit();
        resetTitle();
        mFSM.setAdapter(mSongRecycleAdapter);
    }

    @Override
    public void onCntDownGuide() {
        // Opens the guide answer window for the left and right keys and shows the gesture tip.
        isWaitResult = true;
        mGestureTipView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCloseGuide() {
        isWaitResult = false;
    }

    @Override
    public void notifyViewFocus(boolean focus) {
        super.notifyViewFocus(focus);
        // Null-checked because focus changes can arrive before onCreateView has inflated the tip
        // view.
        if (mGestureTipView != null) {
            mGestureTipView.refreshIcons();
        }
    }
}
