/*
 * Applies settings changes that arrive as SettingEvent objects on the EventBus main thread. Each
 * change is stored in PrefHelper, some are synced through SettingSyncManager, registered
 * SettingListeners are notified and analytics are reported. Each handler writes a spoken tip into
 * the shared TTsTip field, and onEventMainThread passes it to the event's callback once the
 * handler returns. Brightness works differently: requests go to a socket-connected device as JSON,
 * the callback is answered from onBrightChange or the send callback, and the stored level changes
 * only when the device's reply reaches mDataReceiveListener. Voice UI actions are routed through
 * onUIAction to page changes, prompts or exit.
 */
package com.dorbevan.carrobot.ui.screen.manager;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.carrobot.android.socketconnect.listener.SocketCallback;
import com.carrobot.android.socketconnect.listener.SocketMessageListener;
import com.carrobot.android.socketconnect.socket.SocketClient;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.phone.DeviceUtil;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.countly.EventNameMapper;
import com.dorbevan.carrobot.edog.EdogManager;
import com.dorbevan.carrobot.edog.SettingSyncManager;
import com.dorbevan.carrobot.event.SettingEvent;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.upgrade.download.UpgradeManager;
import com.dorbevan.util.PrefHelper;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton manager. Every entry in mListeners is cast to SettingListener when notified, so only
 * SettingListener instances should be registered.
 */
public class SettingManager extends BaseManager {

    private static final String TAG = "SettingManager";

    /**
     * Volatile so the double-checked locking in getInstance never exposes a partly built instance;
     * destroy resets it to null.
     */
    private static volatile SettingManager mSettingManager;
    /**
     * Spoken reply for the event being handled. It is cleared at the start of each event or UI
     * action and overwritten by whichever handler runs.
     */
    private String TTsTip = "";
    private Handler mHandler;

    private SettingManager() {
        mHandler = new Handler(LauncherApplication.getAppContext().getMainLooper());
        // Because of this registration, onEventMainThread starts receiving SettingEvents as soon
        // as the first getInstance call builds the instance.
        EventBus.getDefault().register(this);
    }

    public static SettingManager getInstance() {
        // The unlocked test skips synchronization once the instance exists. The second test inside
        // the lock stops two threads that both saw null from each building one.
        if (mSettingManager == null) {
            synchronized (SettingManager.class) {
                if (mSettingManager == null) {
                    mSettingManager = new SettingManager();
                }
            }
        }
        return mSettingManager;
    }

    @Override
    public void registerListener(BaseListener listener) {
        super.registerListener(listener);
        // Each registration also attaches the socket listener, so brightness replies from the
        // device reach mListeners.
        SocketClient.getInstance().addListener(mDataReceiveListener);
    }

    @Override
    public void unRegisterListener(BaseListener listener) {
        super.unRegisterListener(listener);
        // The socket listener is removed on every unregistration, whatever remains in mListeners.
        SocketClient.getInstance().removeListener(mDataReceiveListener);
    }

    @Override
    public boolean onUIAction(UIAction action) {
        // The action is handled only when the base class accepts it. Prompt and exit actions set
        // the result to false; page actions and unlisted view actions leave it true.
        boolean result = true;
        if (super.onUIAction(action)) {
            TTsTip = "";
            switch (action.getViewAction()) {
                case VIEW_ACTION_PAGE:
                    onActionPageNext(action);
                    break;
                case VIEW_ACTION_TIPS_SETPAGE:
                    getJumper().onPromptAction(action);
                    result = false;
                    break;
                case VIEW_ACTION_EXIT:
                    onExitAction(action);
                    result = false;
                    break;
            }
        }
        // A false result drops the action from the base class cache, so prompt and exit actions
        // are not kept but page actions stay cached.
        if (!result) {
            super.removeCachedUIAction(action);
        }
        return result;
    }

    private void onExitAction(UIAction action) {
        // The base class decides from the action whether exiting should also open the main page;
        // if it should, a blank UIAction is passed to the jumper.
        if (BaseManager.goToMainPageWhenExit(action)) {
            getJumper().onMainAction(new UIAction());
        }
    }

    private void onNaviMode(SettingListener.NaviMode mode) {
        AILog.d(TAG,"onNaviModeChange() " + mode);
        // The preference holds true only for MAP; EASY stores false.
        PrefHelper.setNaviMapMode(LauncherApplication.getAppContext(), SettingListener.NaviMode.MAP == mode);
        if (SettingListener.NaviMode.MAP == mode) {
            TTsTip = LauncherApplication.getAppContext().getResources().getString(R.string.setting_tts_navimode_map);
        } else if (SettingListener.NaviMode.EASY == mode) {
            // In EASY mode the tip depends on the stored map source: "baidu_map" selects its own
            // wording, and any other value gets the general one.
            if ("baidu_map".equals(PrefHelper.getMapSource(LauncherApplication.getAppContext()))) {
                TTsTip = LauncherApplication.getAppContext().getResources().getString(R.string.setting_tts_navimode_easy_inbaidu);
            } else {
                TTsTip = LauncherApplication.getAppContext().getResources().getString(R.string.setting_tts_navimode_easy);
            }
        }
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((SettingListener) listener).onNaviModeChange(mode);
            }
        }
    }

    private void onActionPageNext(UIAction action) {
        // Clearing the tip means page actions produce no spoken reply.
        TTsTip = "";
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((SettingListener) listener).onActionPageNext(action);
            }
        }
    }

    private void onChooseGaodeMap() {
        Context c = LauncherApplication.getAppContext();
        // While navigating, the map source stays unchanged and only the unsupported tip is set. No
        // listener is notified and no analytics event is sent.
        if (NaviManager.getInstance().isNavigating()) {
            AILog.d(TAG,"navigating, ignore onChooseGaodeMap");
            TTsTip = c.getResources().getString(R.string.setting_tts_switch_map_unsupport);
        } else if (DeviceUtil.isAPKAvilible(LauncherApplication.getContext(), "com.autonavi.minimap")) {
            // This choice stores navi source 1. The other two map handlers in this class store 2
            // and 0.
            PrefHelper.setNaviSource(LauncherApplication.getAppContext(), 1);
            TTsTip = c.getResources().getString(R.string.setting_tts_gaode_map);
            for (BaseListener listener : mListeners) {
                if (listener != null) {
                    ((SettingListener) listener).onChooseGaodeMap();
                }
            }
            CountlyTracker.reportEvent(EventNameMapper.buildEvent("Setting","amap"));
        }
    }

    private void onChooseBaiduMap() {
        Context c = LauncherApplication.getAppContext();
        if (NaviManager.getInstance().isNavigating()) {
            AILog.d(TAG,"navigating, ignore onChooseBaiduMap");
            TTsTip = c.getResources().getString(R.string.setting_tts_switch_map_unsupport);
        } else if (DeviceUtil.isAPKAvilible(LauncherApplication.getContext(), "com.baidu.BaiduMap")) {
            PrefHelper.setNaviSource(LauncherApplication.getAppContext(), 2);
            TTsTip = c.getResources().getString(R.string.setting_tts_baidu_map);
            for (BaseListener listener : mListeners) {
                if (listener != null) {
                    ((SettingListener) listener).onChooseBaiduMap();
                }
            }
            CountlyTracker.reportEvent(EventNameMapper.buildEvent("Setting","baidumap"));
        }
    }

    private void onChooseAppMap() {
        Context c = LauncherApplication.getAppContext();
        // Unlike the other two map choices there is no package check, so only an active navigation
        // blocks the switch.
        if (NaviManager.getInstance().isNavigating()) {
            AILog.d(TAG,"navigating, ignore onChooseAppMap");
            TTsTip = c.getResources().getString(R.string.setting_tts_switch_map_unsupport);
        } else {
            PrefHelper.setNaviSource(LauncherApplication.getAppContext(), 0);
            TTsTip = c.getResources().getString(R.string.setting_tts_app_map);
            for (BaseListener listener : mListeners) {
                if (listener != null) {
                    ((SettingListener) listener).onChooseAppMap();
                }
            }
        }
    }

    private void onActionCloseWatchDog() {
        Context c = LauncherApplication.getAppContext();
        // Turning the warning feature off also clears any current warning through EdogManager;
        // onActionOpenWatchDog clears nothing.
        PrefHelper.setWatchDogStateOn(c, false);
        EdogManager.getInstance().clearWarning();
        TTsTip = c.getResources().getString(R.string.setting_tts_edog_off);
        // The preference is written before syncing and notifying, so listeners that read
        // PrefHelper see the new state.
        SettingSyncManager.getInstance().syncDogSetting(false);
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((SettingListener) listener).onActionCloseWatchDog();
            }
        }
        CountlyTracker.reportEvent(EventNameMapper.buildEvent("Setting","closewatchdog"));
    }

    private void onActionOpenWatchDog() {
        Context c = LauncherApplication.getAppContext();
        PrefHelper.setWatchDogStateOn(c, true);
        TTsTip = c.getResources().getString(R.string.setting_tts_edog_on);
        SettingSyncManager.getInstance().syncDogSetting(true);
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((SettingListener) listener).onActionOpenWatchDog();
            }
        }
        CountlyTracker.reportEvent(EventNameMapper.buildEvent("Setting","openwatchdog"));
    }

    private void onActionCloseRoad() {
        Context c = LauncherApplication.getAppContext();
        // Same order as the watchdog handlers: preference, tip, sync, listeners, analytics.
        PrefHelper.setRoadStateOn(c, false);
        TTsTip = c.getResources().getString(R.string.setting_tts_road_off);
        SettingSyncManager.getInstance().syncTrafficSetting(false);
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((SettingListener) listener).onActionCloseRoad();
            }
        }
        CountlyTracker.reportEvent(EventNameMapper.buildEvent("Setting","closeroad"));
    }

    private void onActionOpenRoad() {
        Context c = LauncherApplication.getAppContext();
        PrefHelper.setRoadStateOn(c, true);
        TTsTip = c.getResources().getString(R.string.setting_tts_road_on);
        SettingSyncManager.getInstance().syncTrafficSetting(true);
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((SettingListener) listener).onActionOpenRoad();
            }
        }
        CountlyTracker.reportEvent(EventNameMapper.buildEvent("Setting","openroad"));
    }

    private void onAutoUpdateOn() {
        // Auto update handlers change the preference, tip, listeners and analytics only; nothing
        // goes through SettingSyncManager.
        PrefHelper.setApkUpdateEnabled(LauncherApplication.getContext(), true);
        TTsTip = LauncherApplication.getContext().getResources().getString(R.string.upgrade_already_on);
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((SettingListener) listener).onAutoUpdateOn();
            }
        }
        CountlyTracker.reportEvent(EventNameMapper.buildEvent("Setting","openAutoUpdate"));
    }

    private void onAutoUpdateOff() {
        PrefHelper.setApkUpdateEnabled(LauncherApplication.getContext(), false);
        TTsTip = LauncherApplication.getContext().getResources().getString(R.string.upgrade_already_off);
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((SettingListener) listener).onAutoUpdateOff();
            }
        }
        CountlyTracker.reportEvent(EventNameMapper.buildEvent("Setting","closeAutoUpdate"));
    }

    @Override
    public void destroy() {
        // Listeners, the socket subscription and the EventBus subscription are released before the
        // singleton is nulled. The next getInstance then builds a fresh instance that registers
        // again.
        mListeners.clear();
        SocketClient.getInstance().removeListener(mDataReceiveListener);
        EventBus.getDefault().unregister(this);
        mSettingManager = null;
        super.destroy();
    }

    public boolean isTrafficOpen() {
        // Both getters read straight from PrefHelper, so they reflect the last value any handler
        // stored.
        return PrefHelper.isRoadStateOn(LauncherApplication.getContext());
    }

    public boolean isEdogOpen() {
        return PrefHelper.isWatchDogStateOn(LauncherApplication.getContext());
    }

    /**
     * TTsTip is a single shared field. It is cleared for each event, each handler sets it, and the
     * callback at the end returns whatever it holds. A map choice rejected because its app is
     * missing sets no tip. The callback then gets an empty tip.
     */
    public void onEventMainThread(SettingEvent event) {
        SettingEvent.Type type;
        AILog.d(TAG,"onEventMainThread received :" + event);
        type = event.getType();
        // Resetting here keeps a case that sets nothing from returning the previous event's text.
        TTsTip = "";
        switch (type) {
            // Hotspot, wifi, keyboard, recorder, gesture and similar types are accepted, but they
            // only reach the final callback, with an empty tip.
            case TYPE_OPENHOTPOT:
                break;
            case TYPE_CLOSEHOTPOT:
                break;
            case TYPE_MODIFIHOTPOT:
                break;
            case TYPE_OPENROAD:
                onActionOpenRoad();
                break;
            case TYPE_CLOSEROAD:
                onActionCloseRoad();
                break;
            case TYPE_OPENWATCHDOGD:
                onActionOpenWatchDog();
                break;
            case TYPE_CLOSEWATCHDOG:
                onActionCloseWatchDog();
                break;
            case TYPE_CONNECT_WIFI:
            case TYPE_DISCONNECT_WIFI:
            case TYPE_FMTX_CHANGE_FREQ:
            case TYPE_KEYBRORD_DISCONNECT:
            case TYPE_KEYBRORD_CONNECT:
            case TYPE_USEKAOLA:
            case TYPE_USEXMLY:
            case TYPE_TEXTWC:
            case TYPE_AUDIOWC:
            case TYPE_RECORDER_ON:
            case TYPE_RECORDER_OFF:
            case TYPE_GESTRUE_OFF:
            case TYPE_GESTRUE_ON:
                break;
            case TYPE_OPENCHAT:
                // Chat toggling is handled inline: the preference and then the tip, with no
                // listener notification or analytics.
                PrefHelper.setChatOpen(LauncherApplication.getAppContext(), true);
                TTsTip = LauncherApplication.getAppContext().getResources().getString(R.string.setting_tts_chat_on);
                break;
            case TYPE_CLOSECHAT:
                PrefHelper.setChatOpen(LauncherApplication.getAppContext(), false);
                TTsTip = LauncherApplication.getAppContext().getResources().getString(R.string.setting_tts_chat_off);
                break;
            case TYPE_BD_MAP:
                onChooseBaiduMap();
                break;
            case TYPE_GD_MAP:
                onChooseGaodeMap();
                break;
            case TYPE_APP_MAP:
                onChooseAppMap();
                break;

            // Brightness cases return instead of breaking, so they skip the callback at the end.
            // onBrightChange answers the callback itself, possibly later from the socket send
            // callback.
            case TYPE_SETBRIGHT:
                onBrightChange(event, getBrightIndex(event.getExtra()));
                return;
            case TYPE_BRIGHT_DOWN:
                onBrightChange(event, getBrightIndex(event.getExtra()));
                CountlyTracker.reportEvent(EventNameMapper.buildEvent("Setting","setBrightLow"));
                return;
            case TYPE_BRIGHT_UP:
                onBrightChange(event, getBrightIndex(event.getExtra()));
                CountlyTracker.reportEvent(EventNameMapper.buildEvent("Setting","setBrightHigh"));
                return;
            case TYPE_AUTOUPDATE_ON:
                onAutoUpdateOn();
                break;
            case TYPE_AUTOUPDATE_OFF:
                onAutoUpdateOff();
                break;
            case TYPE_NAVIMODE_MAP:
                onNaviMode(SettingListener.NaviMode.MAP);
                break;
            case TYPE_NAVIMODE_EASY:
                onNaviMode(SettingListener.NaviMode.EASY);
                break;
            default:
                // Any event type without a case here throws, so each new SettingEvent type needs a
                // case.
                throw new IllegalArgumentException("invalid event type :" + event);
        }
        AILog.d(TAG,"onEventMainThread complete :" + event);
        if (event != null && event.getCallback() != null) {
            event.getCallback().onResult(TTsTip);
        }
    }


    private void onBrightChange(final SettingEvent event, final int brightIndex) {
        // Three gates apply in order. The socket must be connected, the first component parsed
        // from the stored getMiniRomVersion value must be at least 17, and the request must not
        // already be at the limit. A failure at the first two gates goes through onBrightError;
        // the limit cases answer with a fixed tip.
        if (SocketClient.getInstance().isConnected()) {
            String miniRomVersion = PrefHelper.getMiniRomVersion(LauncherApplication.getAppContext());
            boolean hasBrightRom = UpgradeManager.getInstance().parseVersion(miniRomVersion)[0] >= 17;
            if (hasBrightRom) {
                int currentBright = PrefHelper.getBrightLevelOfDay(LauncherApplication.getAppContext());
                // At the limit nothing is sent. For example, current level 1 with a "-" request
                // gives index 1 and the minimum tip, and current level 6 with "max" gives the
                // maximum tip.
                if (currentBright == 1 && brightIndex == 1) {
                	TTsTip = LauncherApplication.getAppContext().getResources().getString(R.string.set_bright_min);
                	if (event != null && event.getCallback() != null) {
                        event.getCallback().onResult(TTsTip);
                    }
                } else if (currentBright == 6 && brightIndex == 6) {
                	TTsTip = LauncherApplication.getAppContext().getResources().getString(R.string.set_bright_max);
                	if (event != null && event.getCallback() != null) {
                        event.getCallback().onResult(TTsTip);
                    }
                } else {
                	// Levels run from 1 to 6 here but from 0 to 5 on the wire, so index 4 is sent
                	// as data 3; mDataReceiveListener adds the 1 back.
                	JSONObject data = new JSONObject();
                	try {
	                    data.put("msg", "setbrightlevel");
	                    data.put("data", brightIndex - 1);
                	} catch (JSONException e) {
                		e.printStackTrace();
                	}
                	AILog.d(TAG,"onBrightChange send bright json:" + data.toString());
                	// The stored level is not changed here. It changes only when the device's
                	// "setbrightlevel" reply with data "ok" reaches mDataReceiveListener.
                	SocketClient.getInstance().sendMessage(data.toString(), new SocketCallback() {
						@Override
						public void onSuccess(String result) {
							//提示语用自己给的
							TTsTip = "亮度" + brightIndex;
	                        // The tip built just above, a fixed prefix followed by the requested
	                        // index, replaces any string resource and is passed to the callback.
	                        if (event != null && event.getCallback() != null) {
	                            event.getCallback().onResult(TTsTip);
	                        }
						}
						@Override
						public void onError(String error) {
							// A send error gives the same disconnected tip as an unconnected
							// socket, through the callback and a toast.
							onBrightError(event, LauncherApplication.getContext().getResources().getString(R.string.set_bright_device_disconnected));
						}
					});
	                // Analytics are reported as soon as sendMessage returns, before any reply, so
	                // a failed send is still counted.
	                onBrightEvent(brightIndex);
                }
            } else {
                onBrightError(event, LauncherApplication.getContext().getResources().getString(R.string.set_bright_has_bright_rom_prompt));
            }
        } else {
            onBrightError(event, LauncherApplication.getContext().getResources().getString(R.string.set_bright_device_disconnected));
        }
    }
    
    private int getBrightIndex(String brightLevel) {
    	// Examples: "+" with stored level 6 gives 6, "-" with stored 3 gives 2, "9" gives 6, "0"
    	// gives 1, and "abc" gives the stored level unchanged.
    	int result = 6;
		if ("min".equals(brightLevel)) {
			result = 1;
		} else if ("max".equals(brightLevel)) {
            result = 6;
        } else if (brightLevel.contains("+")) {
            int currentBright = PrefHelper.getBrightLevelOfDay(LauncherApplication.getAppContext());
            result = ((currentBright + 1 > 6) ? 6 : (currentBright + 1));
        } else if (brightLevel.contains("-")) {
            int currentBright = PrefHelper.getBrightLevelOfDay(LauncherApplication.getAppContext());
            result = ((currentBright - 1 < 1) ? 1 : (currentBright - 1));
        } else if (brightLevel.matches("[0-9]+")) {
            result = Integer.valueOf(brightLevel);
            if (result >= 6) {
                result = 6;
            } else if (result <= 1) {
                result = 1;
            }
        } else {
            result = PrefHelper.getBrightLevelOfDay(LauncherApplication.getAppContext());
        }
		return result;
    }

    private void onBrightError(SettingEvent event, String tip) {
        // Sets the shared tip, answers the callback when there is one, and always shows the tip as
        // a short toast. mDataReceiveListener passes a null event, so only the toast appears.
        TTsTip = tip;
        if (event != null && event.getCallback() != null) {
            event.getCallback().onResult(TTsTip);
        }
        Toast.makeText(LauncherApplication.getAppContext(), tip, Toast.LENGTH_SHORT).show();
    }

    private void onBrightEvent(int value) {
        // Only levels 1 to 6 map to an analytics event; any other value reports nothing.
        if (value == 1) {
            CountlyTracker.reportEvent(EventNameMapper.buildEvent("Setting","bright_1"));
        } else if (value == 2) {
            CountlyTracker.reportEvent(EventNameMapper.buildEvent("Setting","bright_2"));
        } else if (value == 3) {
            CountlyTracker.reportEvent(EventNameMapper.buildEvent("Setting","bright_3"));
        } else if (value == 4) {
            CountlyTracker.reportEvent(EventNameMapper.buildEvent("Setting","bright_4"));
        } else if (value == 5) {
            CountlyTracker.reportEvent(EventNameMapper.buildEvent("Setting","bright_5"));
        } else if (value == 6) {
            CountlyTracker.reportEvent(EventNameMapper.buildEvent("Setting","bright_6"));
        }
    }

    /**
     * Gets every socket message but handles only type 1 messages whose "msg" equals
     * "setbrightlevel", ignoring case; all others are ignored.
     */
    private SocketMessageListener mDataReceiveListener = new SocketMessageListener() {
		@Override
		public void onReceive(int type, String message) {
			// type 1: data received from the device
			if (type == 1) {
				try {
					JSONObject json = new JSONObject(message);
					String msg = json.optString("msg");
					if (msg.equalsIgnoreCase("setbrightlevel")){
						String data = json.optString("data");
						// Converts the device's 0-based value back, so value 2 becomes level 3. A
						// missing value gives optInt's 0, which becomes level 1.
						int value = json.optInt("value") + 1;
						// Only an "ok" reply stores the level and notifies listeners. Any other
						// data shows the disconnected toast, with no callback.
						if ("ok".equals(data)){
							PrefHelper.setBrightLevelOfDay(LauncherApplication.getAppContext(), value);
							for (BaseListener listener : mListeners) {
					            if (listener != null) {
					                ((SettingListener) listener).onBrightChange(value);
					            }
					        }
						}else{
							onBrightError(null, LauncherApplication.getAppContext().getResources().getString(R.string.set_bright_device_disconnected));
						}
						AILog.d(TAG,"setbrightData:" + data);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

    /**
     * Each change callback runs after its preference is stored. onActionPageNext carries only the
     * UI action, and onBrightChange runs only once the device confirms.
     */
    public interface SettingListener extends BaseListener {
        /**
         * MAP is stored as true in the navi map mode preference and EASY as false.
         */
        enum NaviMode {MAP, EASY}

        void onChooseGaodeMap();

        void onChooseBaiduMap();

        void onChooseAppMap();

        void onActionOpenWatchDog();

        void onActionCloseWatchDog();

        void onActionCloseRoad();

        void onActionOpenRoad();

        void onActionPageNext(UIAction action);

        /**
         * Receives the level confirmed by the device, after the +1 conversion from its 0-based
         * value.
         */
        void onBrightChange(int level);

        void onAutoUpdateOn();

        void onAutoUpdateOff();

        void onNaviModeChange(NaviMode mode);
    }
}
