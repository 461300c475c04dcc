/*
 * Drives a paged settings screen: it builds a fixed list of SettingItem entries, fills their
 * labels and titles from PrefHelper, and shows them through a SettingPagerAdapter inside a
 * SettingSelectorView. A tap on an item, or Enter on a focused page, reaches onSetItemClicked,
 * which either calls SdsSampleMessages for a toggle or opens one of the overlay panels.
 * SettingManager listener callbacks, such as onActionOpenRoad or onNaviModeChange, update the
 * matching item, refresh the adapter through notifyChange and page to that item. Key events go to
 * the navigation selector when it is visible; otherwise Back and Up close one visible overlay at a
 * time. onCreateView must run before any other callback, because every view and item field is
 * assigned there.
 */
package com.dorbevan.carrobot.ui.screen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.phone.DeviceUtil;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.activity.WebviewActivity;
import com.dorbevan.carrobot.adapter.SettingPagerAdapter;
import com.dorbevan.carrobot.bean.SettingItem;
import com.dorbevan.carrobot.bluetoothsync.le.BtLeCommServiceConnector;
import com.dorbevan.carrobot.callback.VoidCallback;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.countly.EventNameMapper;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.service.AutoReplyService;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.TTSInfo;
import com.dorbevan.carrobot.tts.bean.TipTTSInfo;
import com.dorbevan.carrobot.ui.floatwindow.FloatWindowManager;
import com.dorbevan.carrobot.ui.common.SettingSelectorView;
import com.dorbevan.carrobot.ui.micphone.RecorderTipView;
import com.dorbevan.carrobot.ui.screen.manager.SettingManager;
import com.dorbevan.carrobot.ui.set.BleDevView;
import com.dorbevan.carrobot.ui.set.DelayPowerOffView;
import com.dorbevan.carrobot.ui.set.OfflineMapView;
import com.dorbevan.carrobot.ui.set.RomUpgradeView;
import com.dorbevan.carrobot.ui.set.SetBrightView;
import com.dorbevan.carrobot.ui.set.SetCarSpeedView;
import com.dorbevan.carrobot.ui.set.SetLimitCarView;
import com.dorbevan.carrobot.ui.set.SetNaviChooseView;
import com.dorbevan.util.FocusHelper;
import com.dorbevan.util.PrefHelper;

/**
 * Acts as the listener for every SettingItem it creates and, from onCreateView until onDestroy,
 * for SettingManager events.
 */
public class SetScreenView extends BaseScreenView implements
        SettingItem.ItemClickListener, SettingManager.SettingListener {
    private static final String TAG = "SetScreenView";
    /**
     * Set to true only in onStart, when the start bundle asks for the ROM view action, and passed
     * to RomUpgradeView.startUpgrade. It stays true for later taps on the ROM item until onDestroy
     * clears it.
     */
    private boolean isNoSdsJumpPage = false;

    private ImageButton mButtonReturn;


    /**
     * Both framework constructors store the context in mContext, which onStart and the PrefHelper
     * lookups read.
     */
    public SetScreenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public SetScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }


    /**
     * Delegates with null attributes, so mContext is still set by the two-argument constructor.
     */
    public SetScreenView(Context context) {
        this(context, null);
    }

    private SettingSelectorView mCommonSelectorView;
    private SettingPagerAdapter mSettingPagerAdapter;
    private SettingItem mNavidefult;
    private RomUpgradeView mRomUpgrade;
    private RecorderTipView mCommRecordTipView;
    private BleDevView mBLeDevView;
    private SetBrightView mSetBrightView;
    private SetLimitCarView mSetLimitCarView;
    private OfflineMapView mOfflineMapView;

    private Context mContext;
    /**
     * Static, so every instance shares it. onCreateView overwrites it with the adapter's page
     * count after all items are added, and onActionPageNext uses it as the page range for
     * resolving voice paging.
     */
    public static int TOTAL_PAGE = 1;   //total pages of settings
    private LinearLayout llSetNaviFrame;
    private SetNaviChooseView mNaviselector;
    private SettingItem mWatchDogSetting;
    private SettingItem mRoadSetting;
    private SettingItem mWeChatAssist;
    private SettingItem mAutoUpgrade;
    private SettingItem mNaviModeChoose;
    private SettingItem mUpdateRom;
    private SettingItem mBLeDev;
    private SettingItem mSplitScreen;

    private SettingItem mBrightChange;
    private SettingItem mCarSpeedSetting;

    private View mWeChatPrompt;
    private TextView mWeChatAccessibility;
    private TextView mWeChatNotification;
    private TextView mWeChatOp;
    private Button mWeChatClose;
    private ImageView mWeChatArrow;
    private SetCarSpeedView mSetCarSpeedView;
    private DelayPowerOffView mDelayPowerOffView;
    private View mBrightSpeedFreshView;
    private Button mBrightSpeedClose;
    private SettingItem mDelayPowerSetting;
	private LinearLayout mLLWeChatMsg;
    private Button mBtWeChatMsg;
    private SettingItem mAecSetting;
    private SettingItem mLimitCarSetting;
    private SettingItem mOfflineMapSetting;

    /**
     * Must run after the layout is inflated in onCreateView, since it looks up views by id. The
     * close button stores false in the bright/speed prompt preference, hides the prompt,
     * re-enables the voice prompt and reports an update-guide event. The Back/Up branch in
     * onKeyDown repeats these steps, apart from the event.
     */
    private void initBrightSpeedFreshView() {
        mBrightSpeedFreshView=findViewById(R.id.set_bright_speed_prompt);
        mBrightSpeedClose=(Button) findViewById(R.id.bright_speed_fresh_help_close);
        mBrightSpeedClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefHelper.setBrightSpeedFreshPrompt(LauncherApplication.getInstance(),false);
                mBrightSpeedFreshView.setVisibility(View.GONE);
                SdsSampleMessages.enableVoicePrompt();
                CountlyTracker.reportEvent(EventNameMapper.buildEvent("updateGuide", "settingOK"));
            }
        });
    }

    /**
     * Shared by the four clickable views that initWeChatView wires up, and dispatches on the view
     * id.
     */
    private OnClickListener mWeChatClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.set_wechat_accessbility:
                	// The floating message panel is inflated only on the first tap and reused
                	// afterwards. Its OK button hides the panel and passes it to
                	// FloatWindowManager.show.
                	if (mLLWeChatMsg == null) {
                		mLLWeChatMsg = (LinearLayout) View.inflate(mContext, R.layout.screen_setting_wechat_msg, null);
                		mBtWeChatMsg = (Button) mLLWeChatMsg.findViewById(R.id.setting_wechat_msg_ok);
                		mBtWeChatMsg.setOnClickListener(new OnClickListener() {
                			@Override
                			public void onClick(View v) {
                				mLLWeChatMsg.setVisibility(View.GONE);
                				FloatWindowManager.getInstance().show(getContext(), mLLWeChatMsg);
                			}
                		});
                	}
                	
                    // Acts only while the AutoReplyService accessibility service is disabled: it
                    // opens the system accessibility screen and places the panel through showAt
                    // with -1, -1. When the service is already enabled, the tap does nothing.
                    if (!DeviceUtil.isAccessibilityServiceEnable(LauncherApplication.getAppContext(), AutoReplyService.class.getCanonicalName())) {
                        DeviceUtil.startAccessibilityActivity(LauncherApplication.getAppContext());
                        FloatWindowManager.getInstance().showAt(getContext(), mLLWeChatMsg, -1, -1);
                        
                        if (mLLWeChatMsg != null) {
                        	mLLWeChatMsg.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case R.id.set_wechat_notification:
                    // Both help entries open WebviewActivity and pass the page address in the
                    // "extra_url" extra.
                    Intent notificationHelpIntent = new Intent(getContext(), WebviewActivity.class);
                    notificationHelpIntent.putExtra("extra_url", "https://mp.weixin.qq.com/s?__biz=MzA3MzUzMzA2NA==&mid=504292950&idx=1&sn=0ef000f928b500b4c4277fe3c29cc8de");
                    getContext().startActivity(notificationHelpIntent);
                    break;
                case R.id.set_wechat_op:
                    Intent opHelpIntent = new Intent(getContext(), WebviewActivity.class);
                    opHelpIntent.putExtra("extra_url", "http://mp.weixin.qq.com/s/W3tXQ5qcL-hdf1i713P2cA");
                    getContext().startActivity(opHelpIntent);
                    break;
                case R.id.set_wechat_close:
                    // Closing the prompt undoes what onSetItemClicked did when it opened it: the
                    // prompt is hidden and the voice prompt that was disabled then is enabled
                    // again. notifyChange restores the page focus.
                    mWeChatPrompt.setVisibility(View.GONE);
                    notifyChange();
                    SdsSampleMessages.enableVoicePrompt();
                    break;
            }
        }
    };

    /**
     * Caches the prompt's views and attaches the shared listener to every one except the arrow
     * image, whose icon onStart and onVisibilityChanged switch.
     */
    private void initWeChatView() {
        mWeChatAccessibility = (TextView) findViewById(R.id.set_wechat_accessbility);
        mWeChatAccessibility.setOnClickListener(mWeChatClickListener);
        mWeChatNotification = (TextView) findViewById(R.id.set_wechat_notification);
        mWeChatNotification.setOnClickListener(mWeChatClickListener);
        mWeChatOp = (TextView) findViewById(R.id.set_wechat_op);
        mWeChatOp.setOnClickListener(mWeChatClickListener);
        mWeChatArrow = (ImageView) findViewById(R.id.set_wechat_arrow);
        mWeChatClose = (Button) findViewById(R.id.set_wechat_close);
        mWeChatClose.setOnClickListener(mWeChatClickListener);
    }

    //双击事件
    private long mLastClickTime = 0;

    /**
     * Only reacts when the source is an ImageButton, as mButtonReturn is, and then routes the tap
     * through the same back handling as a recognised voice command.
     */
    View.OnClickListener butReturnOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof ImageButton) {
                SdsSampleMessages.onBackRecognizedAgain();
            }
        }
    };

    /**
     * On confirm (cancel false), the navigation title is rebuilt from the stored source 200 ms
     * later. The frame and the selector are hidden in both cases, so a cancel leaves the title
     * unchanged.
     */
    SetNaviChooseView.CloseListener naviChooseCloseListener = new SetNaviChooseView.CloseListener() {
        @Override
        public void onClose(boolean cancel, int lastCheck) {
            if (!cancel) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fillNaviSource();
                        notifyChange();
                    }
                }, 200L);
            }
            llSetNaviFrame.setVisibility(View.GONE);
            mNaviselector.setVisibility(View.GONE);
        }
    };


    @Override
    public void onCreateView(Context context) {
        // Inflates the layout into this view itself, so each findViewById below searches that
        // layout.
        View.inflate(context, R.layout.screen_setting_view, this);
        mCommonSelectorView = (SettingSelectorView) findViewById(R.id.setting_content_layout);
        mCommRecordTipView = (RecorderTipView) findViewById(R.id.commRecordTipView);
        mCommRecordTipView.setTextTips(getResources().getString(R.string.set_title));
        mCommRecordTipView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SdsSampleMessages.onLuoBoRecognized();
            }
        });
        // mSplitScreen is created and labelled like the others, but it is not added to the adapter
        // below.
        mWatchDogSetting = new SettingItem();
        mRoadSetting = new SettingItem();
        mWeChatAssist = new SettingItem();
        mAutoUpgrade = new SettingItem();
        mNavidefult = new SettingItem();
        mNaviModeChoose = new SettingItem();
        mUpdateRom = new SettingItem();
        mBLeDev = new SettingItem();
        mSplitScreen = new SettingItem();
        mAecSetting = new SettingItem();
        mLimitCarSetting = new SettingItem();
        mOfflineMapSetting = new SettingItem();

        mBrightChange = new SettingItem();
        mCarSpeedSetting =new SettingItem();
        mDelayPowerSetting=new SettingItem();

        // Each item gets a drawable resource through setIndex and this view as its listener, so
        // every tap arrives in onSetItemClicked. Some items are also marked dirty.
        mWatchDogSetting.setIndex(R.drawable.ic_set_watchdog);
        mWatchDogSetting.setListener(this);
        mRoadSetting.setIndex(R.drawable.ic_set_rc);
        mRoadSetting.setListener(this);
        mWeChatAssist.setIndex(R.drawable.ic_set_wechat);
        mWeChatAssist.markDirty();
        mWeChatAssist.setListener(this);
        mAutoUpgrade.setIndex(R.drawable.ic_set_version);
        mAutoUpgrade.setListener(this);
        mAecSetting.setIndex(R.drawable.ic_set_aec);
        mAecSetting.setListener(this);
        mNavidefult.setIndex(R.drawable.ic_set_map);
        mNavidefult.markDirty();
        mNavidefult.setListener(this);

        mNaviModeChoose.setIndex(R.drawable.ic_set_navimode);
        mNaviModeChoose.markDirty();
        mNaviModeChoose.setListener(this);

        mLimitCarSetting.setIndex(R.drawable.ic_set_limit_car);
        mLimitCarSetting.markDirty();
        // The limit-car and offline-map items start with their selected state read from the
        // red-point preferences. Their panels' page-back callbacks read the same preferences
        // again.
        mLimitCarSetting.setSelected(PrefHelper.isLimitRedPoint(getContext()));
        mLimitCarSetting.setListener(this);

        mOfflineMapSetting.setIndex(R.drawable.ic_set_offline);
        mOfflineMapSetting.markDirty();
        mOfflineMapSetting.setSelected(PrefHelper.isOfflineMapRedPoint(getContext()));
        mOfflineMapSetting.setListener(this);

        mBrightChange.setIndex(R.drawable.ic_set_bri);
        mBrightChange.markDirty();
        mBrightChange.setListener(this);

        mCarSpeedSetting.setIndex(R.drawable.ic_set_speed);
        mCarSpeedSetting.markDirty();
        mCarSpeedSetting.setListener(this);

        mDelayPowerSetting.setIndex(R.drawable.ic_set_powercut);
        mDelayPowerSetting.markDirty();
        mDelayPowerSetting.setListener(this);

        mBLeDev.setIndex(R.drawable.ic_set_keybroad);
        mBLeDev.markDirty();
        mBLeDev.setListener(this);

        mUpdateRom.setIndex(R.drawable.ic_set_download);
        mUpdateRom.markDirty();
        mUpdateRom.setListener(this);
        mSplitScreen.setIndex(R.drawable.ic_set_download);
        mSplitScreen.setListener(this);
        mSettingPagerAdapter = new SettingPagerAdapter(context);
        // The order of addItem calls sets each item's page position, which toPage(SettingItem)
        // later looks up through getPageIndexOf.
        mSettingPagerAdapter.addItem(mRoadSetting);
        mSettingPagerAdapter.addItem(mWatchDogSetting);
        mSettingPagerAdapter.addItem(mBLeDev);
        mSettingPagerAdapter.addItem(mNavidefult);
        mSettingPagerAdapter.addItem(mNaviModeChoose);
        mSettingPagerAdapter.addItem(mWeChatAssist);
        mSettingPagerAdapter.addItem(mOfflineMapSetting);
        mSettingPagerAdapter.addItem(mLimitCarSetting);
        mSettingPagerAdapter.addItem(mBrightChange);
        mSettingPagerAdapter.addItem(mCarSpeedSetting);
        mSettingPagerAdapter.addItem(mDelayPowerSetting);
        // The AEC item is present only when the preference is on at creation time. Its later state
        // changes only its enabled flag, not whether it is listed.
        if (PrefHelper.isAppAecEnable(context)) {
            mSettingPagerAdapter.addItem(mAecSetting);
        }
        mSettingPagerAdapter.addItem(mAutoUpgrade);
        mSettingPagerAdapter.addItem(mUpdateRom);
        // Read after every addItem call, so it counts all the added items, including the optional
        // AEC entry.
        TOTAL_PAGE = mSettingPagerAdapter.getPageCount();

        mCommonSelectorView.setAdapter(mSettingPagerAdapter);
        mCommonSelectorView.selectFirstPage();

        // Paired with unRegisterListener in onDestroy. Until then SettingManager callbacks may
        // update items on this view.
        SettingManager.getInstance().registerListener(this);

        mButtonReturn = (ImageButton) findViewById(R.id.return_button);
        mButtonReturn.setOnClickListener(butReturnOnClickListener);
        // The return button is kept out of key focus, so D-pad focus stays among the setting
        // pages.
        mButtonReturn.setFocusable(false);

        llSetNaviFrame = (LinearLayout) findViewById(R.id.set_navi_frame);
        // Being clickable, the frame consumes taps while the navigation selector is open, so they
        // do not reach the pages beneath it.
        llSetNaviFrame.setClickable(true);

        mNaviselector = (SetNaviChooseView) findViewById(R.id.set_navi_selector);
        mNaviselector.setVisibility(GONE);
        mNaviselector.setCloseListener(naviChooseCloseListener);

        // Every overlay panel starts hidden. Its visibility is the state that onKeyDown,
        // onKeyLeft, onKeyRight, onKeyEnter and onResume check.
        mRomUpgrade = (RomUpgradeView) findViewById(R.id.set_rom_upgrade_dlg);
        mRomUpgrade.setVisibility(View.GONE);

        mBLeDevView = (BleDevView) findViewById(R.id.set_ble_dev_root);
        mBLeDevView.setClickable(true);
        mBLeDevView.setVisibility(View.GONE);

        mSetBrightView = (SetBrightView) findViewById(R.id.set_bright_prompt);
        mSetBrightView.setClickable(true);
        mSetBrightView.setVisibility(View.GONE);

        mSetLimitCarView = (SetLimitCarView) findViewById(R.id.set_limit_car_prompt);
        mSetLimitCarView.setClickable(true);
        mSetLimitCarView.setVisibility(View.GONE);
        // When the limit-car page goes back, the item's red point is re-read from the preferences
        // and the pages are refreshed, because the panel may have changed that preference.
        mSetLimitCarView.setOnPageBackListener(new VoidCallback() {
            @Override
            public void call() {
                mLimitCarSetting.setSelected(PrefHelper.isLimitRedPoint(getContext()));
                notifyChange();
            }
        });

        mOfflineMapView = (OfflineMapView) findViewById(R.id.set_offline_map_prompt);
        mOfflineMapView.setClickable(true);
        mOfflineMapView.setVisibility(View.GONE);
        mOfflineMapView.setOnPageBackListener(new VoidCallback() {
            @Override
            public void call() {
                mOfflineMapSetting.setSelected(PrefHelper.isOfflineMapRedPoint(getContext()));
                notifyChange();
            }
        });

        mSetCarSpeedView=(SetCarSpeedView) findViewById(R.id.set_car_speed_prompt);
        mSetCarSpeedView.setClickable(true);
        mSetCarSpeedView.setVisibility(View.GONE);

        mDelayPowerOffView=(DelayPowerOffView) findViewById(R.id.delay_power_off_prompt);
        mDelayPowerOffView.setClickable(true);
        mDelayPowerOffView.setVisibility(View.GONE);

        mWeChatPrompt = findViewById(R.id.set_we_chat_prompt);
        mWeChatPrompt.setClickable(true);
        mWeChatPrompt.setVisibility(View.GONE);
        initWeChatView();
        initBrightSpeedFreshView();

        // 200 ms after creation, page 0 gets focus, but only when FocusHelper reports a connected
        // input device. Touch-only use leaves focus unset.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean focused = FocusHelper.isInputDeviceConnected();
                AILog.d(TAG, "onItemLoaded, inputdev Connected:" + focused);

                if (focused) {
                    if (mCommonSelectorView != null) {
                        mCommonSelectorView.focusPage(0);
                    }
                }
            }
        }, 200L);

        mSettingPagerAdapter.setListener(new SettingPagerAdapter.SettingPageListener() {});
        // Sets the initial navigation title from the stored source before onStart runs.
        fillNaviSource();
        AILog.d(TAG, "onCreateView");
    }

    /**
     * resolveIndex works out the target page from TOTAL_PAGE and the selector's current position.
     * toFakePage then turns it into a position next to the current one before selecting.
     */
    @Override
    public void onActionPageNext(UIAction action) {
        int index = action.resolveIndex(TOTAL_PAGE, mCommonSelectorView.getCurrentItem());
        int targetIndex = toFakePage(index);
        Log.i(TAG, "onActionPageNextn:" + targetIndex);

        toPage(targetIndex);
    }

    /**
     * The voice actions for road and watch-dog follow the same pattern as onStart: enabled pairs
     * with the _off content string and disabled with the _on string. After that the pages are
     * refreshed and the item's page is shown.
     */
    @Override
    public void onActionCloseRoad() {
        mRoadSetting.setEnabled(false);
        mRoadSetting.setTitle(getResources().getString(R.string.road_content_on));
        notifyChange();
        toPage(mRoadSetting);
    }

    /**
     * The three map-choice callbacks do the same work: the title is rebuilt from whatever source
     * the preference now holds, so the callback name itself does not choose the text.
     */
    @Override
    public void onChooseBaiduMap() {
        fillNaviSource();
        notifyChange();
        toPage(mNavidefult);
    }

    @Override
    public void onChooseGaodeMap() {
        fillNaviSource();
        notifyChange();
        toPage(mNavidefult);
    }

    @Override
    public void onChooseAppMap() {
        fillNaviSource();
        notifyChange();
        toPage(mNavidefult);
    }

    @Override
    public void onActionOpenRoad() {
        mRoadSetting.setEnabled(true);
        mRoadSetting.setTitle(getResources().getString(R.string.road_content_off));
        notifyChange();
        toPage(mRoadSetting);
    }

    @Override
    public void onActionOpenWatchDog() {
        mWatchDogSetting.setEnabled(true);
        mWatchDogSetting.setTitle(getResources().getString(R.string.watchdog_content_off));
        notifyChange();
        toPage(mWatchDogSetting);
    }

    @Override
    public void onActionCloseWatchDog() {
        mWatchDogSetting.setEnabled(false);
        mWatchDogSetting.setTitle(getResources().getString(R.string.watchdog_content_on));
        notifyChange();
        toPage(mWatchDogSetting);
    }


    /**
     * The focus index inside the current page is read before notifyDataSetChanged so it can be put
     * back after the rebind. When no item had focus (-1), the whole current page is focused, but
     * only if an input device is connected.
     */
    private void notifyChange() {
        int focusIndex = mCommonSelectorView.getCurrentPageFocusIndex();
        mSettingPagerAdapter.notifyDataSetChanged();
        if (focusIndex != -1) {
            mCommonSelectorView.setCurrentPageFocus(focusIndex);
        } else {
            if (FocusHelper.isInputDeviceConnected()) {
                mCommonSelectorView.focusPage(mCommonSelectorView.getCurrentItem());//focus 位置不能动
            }
        }
        AILog.d(TAG, "notify change focusIndex:" + focusIndex);
    }

    /**
     * super.onKeyDown always runs first, and its result is returned unless the navigation selector
     * is visible. In that case the key goes only to the selector and the selector's result is
     * returned.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = super.onKeyDown(keyCode, event);
        AILog.i(TAG, "now get gesture keycode :" + keyCode + ", isFromInputDevice:" + isFromInputDevice());
        if (mNaviselector.getVisibility() == View.VISIBLE) {
            ret = mNaviselector.onKeyDown(keyCode, event);
        } else {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
	            // With the limit-car panel open, Enter toggles the limit instead of activating the
	            // page item.
	            if (mSetLimitCarView.getVisibility() == View.VISIBLE) {
		            mSetLimitCarView.toggleLimit();
		            break;
	            }
                onKeyEnter(isFromInputDevice());
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                onKeyLeft(isFromInputDevice());
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                onKeyRight(isFromInputDevice());
                break;

            // Back and Up close at most one overlay per press, in the fixed order below, so
            // stacked panels close from the first match onward. When none is open,
            // SdsSampleMessages.sendDefaultResult handles the key. notifyChange runs after every
            // branch.
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_UP:
                if(mDelayPowerOffView.getVisibility()==View.VISIBLE){
                    mDelayPowerOffView.hide();
                }
                else if(mSetCarSpeedView.getVisibility()==View.VISIBLE){
                    mSetCarSpeedView.hide();
                }
	            else if (mSetLimitCarView.getVisibility() == View.VISIBLE) {
		            mSetLimitCarView.hide();
	            }
                else if (mOfflineMapView.getVisibility() == View.VISIBLE) {
                    mOfflineMapView.closePage();
                }
                else if(mSetBrightView.getVisibility()==View.VISIBLE){
                    mSetBrightView.hide();
                }
                else if (mRomUpgrade.getVisibility() == View.VISIBLE) {
                    mRomUpgrade.close();
                } else if (mBLeDevView.getVisibility() == View.VISIBLE) {
                    mBLeDevView.goBack();
                } else if (mBrightSpeedFreshView.getVisibility() == View.VISIBLE) {
                    PrefHelper.setBrightSpeedFreshPrompt(LauncherApplication.getInstance(), false);
                    mBrightSpeedFreshView.setVisibility(View.GONE);
                    SdsSampleMessages.enableVoicePrompt();
                } else if (mWeChatPrompt.getVisibility() == View.VISIBLE) {
                    mWeChatPrompt.setVisibility(View.GONE);
                    SdsSampleMessages.enableVoicePrompt();
                } else {
                    SdsSampleMessages.sendDefaultResult();
                }
                notifyChange();
                break;

            default:
                break;
        }
        }
        return ret;
    }

    /**
     * 切换到指定页
     *
     * @param pageIndex 指定的页
     */
    private void toPage(int pageIndex) {
        mCommonSelectorView.selectPage(pageIndex);
    }

    /**
     * Converts an item into its page index and then into a position next to the current one. The
     * move is skipped when the result is -1.
     */
    private void toPage(SettingItem item) {
        int pageIndex = mSettingPagerAdapter.getPageIndexOf(item);
        int targetIndex = toFakePage(pageIndex);
        if (targetIndex != -1) {
            toPage(targetIndex);
        }
    }


    /**
     * 将指定页处理为当页可显示页面
     *
     * @param target target
     * @return 被处理的页面标识
     */
    private int toFakePage(int target) {
        final int cur = mCommonSelectorView.getCurrentItem();
        int ret = target - (cur % mSettingPagerAdapter.getPageCount());
        if (ret > 0) {
            ret = cur + ret;
        } else if (ret == 0) {
            ret = cur;
        } else if (ret < 0) {
            ret = cur + ret;
        }
        return ret;
    }

    /**
     * While the brightness panel is open, Left lowers the brightness (true) and Right raises it.
     * Otherwise the selector moves only when no overlay is visible and BtLeCommServiceConnector
     * reports no connection.
     */
    private void onKeyLeft(boolean focused) {
        if(mSetBrightView.getVisibility()==View.VISIBLE){
            mSetBrightView.adjustBrightness(true);
        }else if (mBrightSpeedFreshView.getVisibility() != View.VISIBLE && mBLeDevView.getVisibility() != View.VISIBLE
                && mRomUpgrade.getVisibility() != View.VISIBLE && mWeChatPrompt.getVisibility() != View.VISIBLE
                && mSetLimitCarView.getVisibility() != View.VISIBLE
                && mSetCarSpeedView.getVisibility() != View.VISIBLE
                    &&mDelayPowerOffView.getVisibility()!=View.VISIBLE
                    &&mOfflineMapView.getVisibility()!=View.VISIBLE
                && !BtLeCommServiceConnector.getInstance().isConnected()) {
            mCommonSelectorView.onKeyLeft(focused);
        }
    }

    private void onKeyRight(boolean focused) {
        if(mSetBrightView.getVisibility()==View.VISIBLE){
            mSetBrightView.adjustBrightness(false);
        }else if (mBrightSpeedFreshView.getVisibility() != View.VISIBLE && mBLeDevView.getVisibility() != View.VISIBLE
                && mRomUpgrade.getVisibility() != View.VISIBLE && mWeChatPrompt.getVisibility() != View.VISIBLE
                && mSetLimitCarView.getVisibility() != View.VISIBLE
                && mSetCarSpeedView.getVisibility() != View.VISIBLE
                    &&mDelayPowerOffView.getVisibility()!=View.VISIBLE
                    && mOfflineMapView.getVisibility() != View.VISIBLE
                && !BtLeCommServiceConnector.getInstance().isConnected()) {
            mCommonSelectorView.onKeyRight(focused);
        }
    }

    /**
     * Same guard as for Left and Right, except that an open brightness panel also blocks Enter.
     * setFocusActive receives whether the key came from an input device.
     */
    private void onKeyEnter(boolean focused) {
        if (mBrightSpeedFreshView.getVisibility() != View.VISIBLE && mBLeDevView.getVisibility() != View.VISIBLE
                && mRomUpgrade.getVisibility() != View.VISIBLE && mWeChatPrompt.getVisibility() != View.VISIBLE
                && mSetLimitCarView.getVisibility() != View.VISIBLE && mSetBrightView.getVisibility() != View.VISIBLE
                && mSetCarSpeedView.getVisibility() != View.VISIBLE
                && mDelayPowerOffView.getVisibility() != View.VISIBLE
                && mOfflineMapView.getVisibility() != View.VISIBLE
                && !BtLeCommServiceConnector.getInstance().isConnected()) {
            mCommonSelectorView.setFocusActive(focused);
        }
    }

    @Override
    public void onStart(Bundle params) {
        AILog.d(TAG, "onStart");
        // Each toggle item's label and title are rebuilt from its preference on every start. This
        // keeps them in step with changes made while the screen was stopped.
        mWatchDogSetting.setLabel(getResources().getString(R.string.watchdog_title));
        if (PrefHelper.isWatchDogStateOn(mContext)) {
            mWatchDogSetting
                    .setEnabled(true);
            mWatchDogSetting
                    .setTitle(getResources().getString(R.string.watchdog_content_off));
        } else {
            mWatchDogSetting
                    .setEnabled(false);
            mWatchDogSetting
                    .setTitle(getResources().getString(R.string.watchdog_content_on));
        }

        mRoadSetting.setLabel(getResources().getString(R.string.road_title));
        if (PrefHelper.isRoadStateOn(mContext)) {
            mRoadSetting.setEnabled(true);
            mRoadSetting.setTitle(getResources().getString(R.string.road_content_off));
        } else {
            mRoadSetting.setEnabled(false);
            mRoadSetting.setTitle(getResources().getString(R.string.road_content_on));
        }

        mWeChatAssist.setLabel(getResources().getString(R.string.wechat_assist_title));
        mWeChatAssist.setTitle(getResources().getString(R.string.need_hand_set_prompt));

        // The accessibility entry's text and visibility follow whether the AutoReplyService
        // accessibility service is enabled. When it is enabled, the entry is hidden and the arrow
        // shows the open icon.
        if (DeviceUtil.isAccessibilityServiceEnable(LauncherApplication.getAppContext(), AutoReplyService.class.getCanonicalName())) {
            mWeChatAccessibility.setText("去关闭");
            mWeChatAccessibility.setVisibility(View.INVISIBLE);
            mWeChatArrow.setImageResource(R.drawable.ic_set_wechat_open);
        } else {
            mWeChatAccessibility.setText("去开启");
            mWeChatAccessibility.setVisibility(View.VISIBLE);
            mWeChatArrow.setImageResource(R.drawable.ic_set_wechat_arrow_on);
        }

        mAutoUpgrade.setLabel(getResources().getString(R.string.apk_update_title));
        if (PrefHelper.isApkUpdateEnabled(mContext)) {
            mAutoUpgrade.setEnabled(true);
            mAutoUpgrade.setTitle(getResources().getString(R.string.apk_update_off));
        } else {
            mAutoUpgrade.setEnabled(false);
            mAutoUpgrade.setTitle(getResources().getString(R.string.apk_update_on));
        }
        mAecSetting.setLabel(getResources().getString(R.string.aec_title));
        if (PrefHelper.isAppAecEnabled(mContext)) {
            mAecSetting.setEnabled(true);
        } else {
            mAecSetting.setEnabled(false);
        }
        mAecSetting.setTitle(getResources().getString(R.string.aec_content));
        mNavidefult.setLabel(getResources().getString(R.string.navi_title));

        if (PrefHelper.isNaviMapMode(mContext)) {
            mNaviModeChoose.setLabel(getResources().getString(R.string.navimode_map));
            mNaviModeChoose.setTitle(getResources()
                    .getString(R.string.navimode_easy_choose_content));
        } else {
            mNaviModeChoose.setLabel(getResources().getString(R.string.navimode_easy));
            mNaviModeChoose.setTitle(getResources().getString(R.string.navimode_map_choose_content));
        }
        mUpdateRom.setLabel(getResources().getString(R.string.rom_update_title));
        mUpdateRom.setTitle(getResources().getString(R.string.need_hand_set_prompt));
        mBLeDev.setLabel(getResources().getString(R.string.setting_bt));
        mBLeDev.setTitle(getResources().getString(R.string.need_hand_set_prompt));

        mLimitCarSetting.setLabel(getResources().getString(R.string.set_limit_car_title));
        mLimitCarSetting.setTitle(getResources().getString(R.string.need_hand_set_prompt));

        mOfflineMapSetting.setLabel(getResources().getString(R.string.set_offline_map_title));
        mOfflineMapSetting.setTitle(getResources().getString(R.string.need_hand_set_prompt));

        mBrightChange.setLabel(getResources().getString(R.string.bright_change_title));
        mBrightChange.setTitle(getResources().getString(R.string.bright_change_content));

        mCarSpeedSetting.setLabel(getResources().getString(R.string.car_speed_setting_title));
        mCarSpeedSetting.setTitle(getResources().getString(R.string.need_hand_set_prompt));

        mDelayPowerSetting.setLabel(getResources().getString(R.string.delay_power_off_title));
        mDelayPowerSetting.setTitle(getResources().getString(R.string.need_hand_set_prompt));

        mSplitScreen.setLabel(getContext().getString(R.string.set_spilt_screen));
        mSplitScreen.setTitle(getContext().getString(R.string.set_spilt_screen_content));

        // The adapter is refreshed before selectPage(0), so the first page is shown with the text
        // set above.
        mSettingPagerAdapter.notifyDataSetChanged();
        mCommonSelectorView.selectPage(0);
        // An optional bundle whose "uiaction" string matches the ROM view action name, compared
        // without case, opens the ROM upgrade panel at once and starts the upgrade with the flag
        // set to true.
        if(params!=null){
            String uiAction=params.getString("uiaction");
            if (UIAction.ViewAction.VIEW_ACTION_ROM.getName().equalsIgnoreCase(uiAction)) {
                isNoSdsJumpPage=true;
                mRomUpgrade.setVisibility(View.VISIBLE);
                mRomUpgrade.startUpgrade(isNoSdsJumpPage);
            }
        }
    }

    @Override
    public void onResume(Bundle params) {
    }

    /**
     * This no-argument overload holds the resume work; the Bundle overload above does nothing. The
     * voice prompt is disabled again when one of the listed overlays is still open. The ROM panel
     * and the navigation selector are not in that list.
     */
    public void onResume() {
      	mRomUpgrade.resumeLock();

        if (mBrightSpeedFreshView.getVisibility() == View.VISIBLE || mWeChatPrompt.getVisibility() == View.VISIBLE
                || mBLeDevView.getVisibility() == View.VISIBLE || mSetLimitCarView.getVisibility() == View.VISIBLE
                || mSetBrightView.getVisibility() == View.VISIBLE
                || mSetCarSpeedView.getVisibility() == View.VISIBLE
                || mDelayPowerOffView.getVisibility()==View.VISIBLE
                || mOfflineMapView.getVisibility() == View.VISIBLE) {
            SdsSampleMessages.disableVoicePrompt();
        }

        // A stored source of 1 or 2 falls back to 0 when the app package checked for that source
        // is not installed, and the result is written back. Example: stored 2 with the second
        // package missing becomes 0, so fillNaviSource then shows the navi_default title.
        int curNavi = PrefHelper.getNaviSource(LauncherApplication.getAppContext());
        boolean isGaodeExist = DeviceUtil.isAPKAvilible(LauncherApplication.getAppContext(), "com.autonavi.minimap");
        if (isGaodeExist == false && curNavi == 1) {
            curNavi = 0;
        }
        boolean isBaiduExist = DeviceUtil.isAPKAvilible(LauncherApplication.getAppContext(), "com.baidu.BaiduMap");
        if (isBaiduExist == false && curNavi == 2) {
            curNavi = 0;
        }
        PrefHelper.setNaviSource(LauncherApplication.getInstance(), curNavi);
        fillNaviSource();
        notifyChange();
        if (null != mNaviselector) {
			   mNaviselector.setVisibility(mNaviselector.getVisibility());
        }

    }

    @Override
    public void onPause() {

    }

    @Override
    public Bundle onStop() {
        // Resets the selector's page and returns no bundle to carry state.
        mCommonSelectorView.resetPage();
        AILog.i(TAG, "onStop and resetTimeOut");
        return null;
    }

    @Override
    public void onDestroy() {
        AILog.d(TAG, "onDestroy");
        SettingManager.getInstance().unRegisterListener(this);
        // Clears the ROM jump flag so that a later start without the bundle action does not pass
        // true.
        isNoSdsJumpPage = false;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
    	super.onVisibilityChanged(changedView, visibility);
    	
    	// Each time this view becomes visible, the floating message panel is shown again if
    	// FloatWindowManager still reports it showing, and the accessibility entry is refreshed.
    	// This covers a return from the system accessibility screen opened by the prompt.
    	if (visibility == View.VISIBLE) {
    	   	if(FloatWindowManager.getInstance().isShowing(mLLWeChatMsg)) { 
    		 	FloatWindowManager.getInstance().show(getContext(), mLLWeChatMsg);
    	   	}
    		  
            if (DeviceUtil.isAccessibilityServiceEnable(LauncherApplication.getAppContext(), AutoReplyService.class.getCanonicalName())) {
                mWeChatAccessibility.setText("已开启");
                mWeChatAccessibility.setVisibility(View.INVISIBLE);
                mWeChatArrow.setImageResource(R.drawable.ic_set_wechat_open);
            } else {
                mWeChatAccessibility.setText("去开启");
                mWeChatAccessibility.setVisibility(View.VISIBLE);
                mWeChatArrow.setImageResource(R.drawable.ic_set_wechat_arrow_on);
            }
    	}
    }

    /**
     * The recorder callbacks only forward state, volume, errors and results to the record tip view
     * at the top of the screen.
     */
    @Override
    public void onRecorderStop() {
        mCommRecordTipView.stopRecording();
    }

    @Override
    public void onRecorderStart() {
        mCommRecordTipView.startRecording(true);
    }

    @Override
    public void onRecorderDetectVoice() {

    }

    @Override
    public void onRecorderRms(float volumeLevel) {
        mCommRecordTipView.setVolumeLevel(volumeLevel);
    }

    @Override
    public void onRecorderError(int error) {
        mCommRecordTipView.onRecorderError(error);
    }

    @Override
    public void onRecorderResult(String result) {
        mCommRecordTipView.onRecorderResult(result);
    }

    @Override
    public void onTTSContent(String content) {

    }

    /**
     * A MAP or EASY mode updates the item's label and title. Any other value still refreshes the
     * pages and moves to the item.
     */
    @Override
    public void onNaviModeChange(final NaviMode mode) {
        AILog.d(TAG, "onNaviModeChange() " + mode);

        if (NaviMode.MAP == mode) {
            mNaviModeChoose.setLabel(getResources().getString(R.string.navimode_map));
            mNaviModeChoose.setTitle(getResources()
                    .getString(R.string.navimode_easy_choose_content));
        } else if (NaviMode.EASY == mode) {
            mNaviModeChoose.setLabel(getResources().getString(R.string.navimode_easy));
            mNaviModeChoose.setTitle(getResources().getString(R.string.navimode_map_choose_content));
        }
        notifyChange();
        toPage(mNaviModeChoose);
    }

    /**
     * The progress value is not used; the callback only pages to the brightness item.
     */
    @Override
    public void onBrightChange(int progress) {
        toPage(mBrightChange);
    }

    @Override
    public void onSetItemClicked(SettingItem clicked) {
    	
    	// Taps within 600 ms of the last dispatched tap are dropped. Example: a tap at 1000 ms
    	// sets the timestamp, a tap at 1400 ms is ignored (400 < 600), and a tap at 1700 ms is
    	// handled.
    	if (System.currentTimeMillis() - mLastClickTime < 600) {
    		return
    		;
    	}
    	
        // While speech is pending, a tap only clears the CommType TTS queue and does not act on
        // the item. It also leaves mLastClickTime unchanged.
        if (TTSManager.getInstance().hasPendingSpeech()) {
            TTSManager.getInstance().clear(TTSInfo.TTSType.CommType);
        } else {
            // The toggle items do not change themselves here: each calls the SdsSampleMessages
            // method for the opposite of the state stored in PrefHelper.
            if (clicked.equals(mRoadSetting)) {
                if (PrefHelper.isRoadStateOn(LauncherApplication.getAppContext())) {
                    SdsSampleMessages.onCloseTrafficRecognized();
                } else {
                    SdsSampleMessages.onOpenTrafficRecognized();
                }
            } else if (clicked.equals(mWatchDogSetting)) {
                if (PrefHelper.isWatchDogStateOn(LauncherApplication.getAppContext())) {
                    SdsSampleMessages.onCloseElectronicDogRecognized();
                } else {
                    SdsSampleMessages.onOpenElectronicDogRecognized();
                }
            }else if (clicked.equals(mNaviModeChoose)) {
                if (!PrefHelper.isNaviMapMode(LauncherApplication.getAppContext())) {
                    SdsSampleMessages.onMapModeRecognized();
                } else {
                    SdsSampleMessages.onSimpleModeRecognized();
                }
            }else if (clicked.equals(mWeChatAssist)) {
                // Opening a prompt or the selector disables the voice prompt. The matching close
                // paths in mWeChatClickListener and onKeyDown enable it again.
                mWeChatPrompt.setVisibility(View.VISIBLE);
                SdsSampleMessages.disableVoicePrompt();
                CountlyTracker.reportEvent(EventNameMapper.buildEvent("WeChat", "open_help"));
            }else if (clicked.equals(mAutoUpgrade)) {
                if (PrefHelper.isApkUpdateEnabled(LauncherApplication.getAppContext())) {
                    SdsSampleMessages.onCloseAutoUpdateRecognized();
                } else {
                    SdsSampleMessages.onOpenAutoUpdateRecognized();
                }
            }else if (clicked.equals(mNavidefult)) {
                llSetNaviFrame.setVisibility(View.VISIBLE);
                mNaviselector.setVisibility(View.VISIBLE);
                SdsSampleMessages.disableVoicePrompt();
            } else if (clicked.equals(mUpdateRom)) {
                mRomUpgrade.setVisibility(View.VISIBLE);
                mRomUpgrade.startUpgrade(isNoSdsJumpPage);
                CountlyTracker.reportEvent(EventNameMapper.buildEvent("Setting", "rom_update"));
            } else if (clicked.equals(mBLeDev)) {
                mBLeDevView.setVisibility(View.VISIBLE);
                mBLeDevView.checkBleDevStatus();
            } else if (clicked.equals(mBrightChange)) {
                mSetBrightView.show();
                CountlyTracker.reportEvent(EventNameMapper.buildEvent("Setting", "setBright"));
            }else if (clicked.equals(mCarSpeedSetting)) {
                mSetCarSpeedView.show();
                CountlyTracker.reportEvent(EventNameMapper.buildEvent("Setting", "setSpeed"));
            }
            else if(clicked.equals(mDelayPowerSetting)){
                mDelayPowerOffView.show();
                CountlyTracker.reportEvent(EventNameMapper.buildEvent("Setting", "delayPowerOff"));
            }
            else if (clicked.equals(mAecSetting)) {
                // AEC is the only toggle that flips its preference directly, through setAecInfo
                // with the inverse of the stored value.
                if ( PrefHelper.isAppAecEnabled(LauncherApplication.getAppContext())) {
                    setAecInfo(false);
                } else {
                    setAecInfo(true);
                }
            } else if (clicked.equals(mLimitCarSetting)) {
	            mSetLimitCarView.show();
	            CountlyTracker.reportEvent(EventNameMapper.buildEvent("Setting", "car_limit"));
            } else if (clicked.equals(mOfflineMapSetting)) {
                mOfflineMapView.show();
            }
            mLastClickTime = System.currentTimeMillis();
        }
    }

    /**
     * Stores the new AEC state in the preference, the application and the item before refreshing.
     * The voice prompt stays disabled until the confirmation TTS finishes or fails, and any
     * tip-type speech is stopped first so the confirmation is not queued behind it.
     */
    private void setAecInfo(boolean isEnable) {
        PrefHelper.setAppAec(LauncherApplication.getAppContext(),isEnable);
        LauncherApplication.setAecEnabled(isEnable);
        mAecSetting.setEnabled(isEnable);
        notifyChange();

        SdsSampleMessages.disableVoicePrompt();
        TipTTSInfo mTTSInfo = new TipTTSInfo(getResources()
                .getString(R.string.set_aec_complete),new TTSInfo.Listener() {
            @Override
            public void onComplete() {
                AILog.d(TAG, "tts onComplete.");
                SdsSampleMessages.enableVoicePrompt();
            }

            @Override
            public void onError() {
                AILog.d(TAG, "tts onError.");
                SdsSampleMessages.enableVoicePrompt();
            }
        });
        TTSManager.getInstance().stop(TTSInfo.TTSType.TipType);
        TTSManager.getInstance().speak(mTTSInfo);
    }

    /**
     * Both auto-update callbacks set the item's enabled state and a title from the upgrade_*
     * strings, then refresh and page to the item.
     */
    @Override
    public void onAutoUpdateOn() {
        mAutoUpgrade.setEnabled(true);
        mAutoUpgrade.setTitle(getResources().getString(R.string.upgrade_off));
        notifyChange();
        toPage(mAutoUpgrade);
    }

    @Override
    public void onAutoUpdateOff() {
        mAutoUpgrade.setEnabled(false);
        mAutoUpgrade.setTitle(getResources().getString(R.string.upgrade_on));
        notifyChange();
        toPage(mAutoUpgrade);
    }

    // 填充当前设定的导航源的设置项目
    private void fillNaviSource() {
        // Source 1 pairs with the set_navi_amap string and source 2 with set_navi_baidu. Both are
        // wrapped in literal double quotes after the navi_default_3party prefix. Source 0 and any
        // unknown value use the plain navi_default string.
        switch (PrefHelper.getNaviSource(LauncherApplication.getAppContext())) {
            // 高德地图
            case 1:
                mNavidefult.setTitle("\""
                        + getResources().getString(R.string.navi_default_3party)
                        + getResources().getString(R.string.set_navi_amap) + "\"");
                break;
            // 百度地图
            case 2:
                mNavidefult.setTitle("\""
                        + getResources().getString(R.string.navi_default_3party)
                        + getResources().getString(R.string.set_navi_baidu) + "\"");
                break;
            case 0:
            default:
                mNavidefult.setTitle(getResources().getString(R.string.navi_default));
                break;
        }
    }

    /**
     * Each focus notification refreshes the pages, which restores item focus, and updates the
     * brightness panel's guide view.
     */
    @Override
    public void notifyViewFocus(boolean isFrontFocus) {
        super.notifyViewFocus(isFrontFocus);
        notifyChange();
        if(mSetBrightView!=null) {
            mSetBrightView.updateGuideView();
        }
    }
}
