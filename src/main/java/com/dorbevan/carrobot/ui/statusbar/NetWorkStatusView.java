/*
 * Draws the mobile-signal, network-class and hotspot icons for a status bar from the shared
 * CarStatus. While attached, it subscribes to network and hotspot topics. Every event, whatever
 * its key, goes through updateStatus, which runs updateNetwork, updateHotpotIcon and
 * updateConnectionIcons in that order. Later steps can override the visibility set by earlier
 * ones. alwaysShowSignal and showHotpot are read on each redraw; setting them does not redraw.
 */
package com.dorbevan.carrobot.ui.statusbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.bean.CarStatus;
import com.dorbevan.carrobot.model.StatusModel;
import com.dorbevan.carrobot.monitor.TopicFilter;
import com.dorbevan.carrobot.monitor.UpdateListener;
import com.dorbevan.util.NetUtil;
import com.pelteza.lib.util.Util;

public class NetWorkStatusView extends LinearLayout implements UpdateListener{

	private static final String TAG = NetWorkStatusView.class.getSimpleName();

    private ImageView signalView;
    private ImageView networkClassView;
    private ImageView hotpotView;
    
	public NetWorkStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NetWorkStatusView(Context context) {
		this(context, null);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
        NetUtil.getInstance().init(getContext());
        NetUtil.getInstance().registerSignalListener();
        TopicFilter params = new TopicFilter();
        params.add("com.observer.action.HOTPOT_STATE_CHANGED");
        params.add("com.observer.action.ACTION_NETWORK_STATE_CHANGED");
        params.add("com.observer.action.WIFI_SIGNAL_STRENGTH_STATE_CHANGED");
        params.add("com.observer.action.ACTION_WAP_SIGNAL_STRENGTH_STATE_CHANGED");
        StatusModel.getInstance().register(this,params);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
        StatusModel.getInstance().unregister(this);
        NetUtil.getInstance().unregisterSignalListener();
        NetUtil.getInstance().destroy();
	}

	@Override
	public void update(String key, Object value) {
        CarStatus status = (CarStatus)value;
        updateStatus(key,status);
	}

	private void initViews() {
		signalView = (ImageView) findViewById(R.id.phone_signalstate_imageview);
		networkClassView = (ImageView) findViewById(R.id.phone_networkclassstate_imageview);
	    hotpotView = (ImageView) findViewById(R.id.hotpot_state_imageview);
	    hotpotView.setVisibility(GONE);

        // updateStatus ignores the key, so this draws the whole current snapshot once at
        // inflation, before any subscription exists.
        updateStatus("com.observer.action.ACTION_WAP_SIGNAL_STRENGTH_STATE_CHANGED",
                StatusModel.getInstance().getStatus());
	}
	
	public void updateStatus(String key, CarStatus status) {
        if (status == null) {
            return;
        }

        int signalStrength = status.getWapSignalLevel();
        int networkClass = status.getNetworkClass();
        boolean wapEnable = status.isWapConnected();
        boolean wifiEnable = status.isWifiConnected();
        // Hotspot state is read from the system at each update rather than from CarStatus.
        boolean hotpotEnable = Util.isApEnabled(getContext());
        // The class is logged as generation number plus one, so 3 logs "4G", and 0 logs as
        // unknown.
        AILog.d(TAG, "update, signalStrength:" + signalStrength + " ,netWorkClass:" + (networkClass == 0 ? "unknow" : (networkClass + 1) + "G")
            + " ,wapEnable:" + wapEnable + " ,wifiEnable:" + wifiEnable + " ,hotpotEnable:" + hotpotEnable);
		if (status != null) {
			updateNetwork(status);
		    updateHotpotIcon(hotpotEnable);
			updateConnectionIcons(wapEnable, wifiEnable, hotpotEnable);
		}
	}

	private boolean alwaysShowSignal = true;
	private boolean showHotpot = true;
    private void updateConnectionIcons(boolean wapEnable, boolean wifiEnable, boolean hotpotEnable) {
        // This runs last, so when Wi-Fi is connected the hotspot icon is hidden even if
        // updateHotpotIcon showed it. With no Wi-Fi, hotspot on and mobile data off, the signal
        // icon is hidden.
        if (wifiEnable) {
            hotpotView.setVisibility(GONE);
        } else if (!hotpotEnable || wapEnable) {

        } else {
            signalView.setVisibility(GONE);
        }
    }

	private void updateHotpotIcon(boolean hotpotEnable) {
		if (!showHotpot) // 如果需要隐藏热点图标
			hotpotView.setVisibility(GONE);
		else if (hotpotEnable)
			hotpotView.setVisibility(VISIBLE);
		else
			hotpotView.setVisibility(GONE);
	}

	private void updateNetwork(CarStatus status) {
		int signalLevel = status.getWapSignalLevel();
		int networkClass = status.getNetworkClass();
		int wifiSignalLevel = status.getWifiSignal();
		// The previous state is needed only when disconnected, to choose which red icon to show.
		NetUtil.NetState lastNetState = status.getLastNetState();
		NetUtil.NetState currentNetState = status.getNetState();
		updateNetStateIcons(lastNetState,currentNetState,signalLevel,networkClass,wifiSignalLevel);
		// Visibility is decided first and the icon image second. In states other than mobile or
		// Wi-Fi, the red icon set by updateNetStateIcons is left as is.
		if (currentNetState == NetUtil.NetState.WAP_CONNECT) {
			setSignalStrength(networkClass, signalLevel);
		} else if (currentNetState == NetUtil.NetState.WIFI_CONNECT) {
			setWifiStrength(wifiSignalLevel);
		}
	}

    private void updateNetStateIcons(NetUtil.NetState lastNetState, NetUtil.NetState currentNetState, int signalLevel, int networkClass, int wifiSignalLevel) {
        if (currentNetState == NetUtil.NetState.WIFI_CONNECT) {
            // This reduces to: hide the signal icon only when alwaysShowSignal is false and the
            // Wi-Fi level is above 1. The class icon always hides on Wi-Fi.
            if (!alwaysShowSignal && (alwaysShowSignal || !isWeakSignal(wifiSignalLevel))) {
                signalView.setVisibility(GONE);
            } else {
                signalView.setVisibility(VISIBLE);
            }
            networkClassView.setVisibility(GONE);
        } else if (currentNetState == NetUtil.NetState.WAP_CONNECT) {
            networkClassView.setVisibility(GONE);
            signalView.setVisibility(GONE);
            // Both icons stay hidden for class values outside 0 to 3. Within that range, they
            // reappear when alwaysShowSignal is set or the level is weak. With alwaysShowSignal
            // false, level 1 shows them and level 3 keeps them hidden.
            switch (networkClass) {
                case 1:
                case 2:
                case 3:
                case 0:
                    if (alwaysShowSignal || (!alwaysShowSignal && isWeakSignal(signalLevel))) {
                        networkClassView.setVisibility(VISIBLE);
                        signalView.setVisibility(VISIBLE);
                    }
            }
        } else {
            // When disconnected, the red icon reflects the last connection: a red Wi-Fi icon after
            // Wi-Fi, otherwise a red class icon. Class 1 gives 2G, 2 gives 3G, 0 or 3 gives 4G,
            // and any other value gives 3G.
            if (lastNetState == NetUtil.NetState.WIFI_CONNECT) {
                signalView.setImageResource(R.drawable.ic_main_wifi_red);
            } else {
                switch (networkClass) {
                    case 1:
                        signalView.setImageResource(R.drawable.ic_main_signal_networkclass_2g_red);
                        break;
                    case 2:
                        signalView.setImageResource(R.drawable.ic_main_signal_networkclass_3g_red);
                        break;
                    case 3:
                        signalView.setImageResource(R.drawable.ic_main_signal_networkclass_4g_red);
                        break;
                    case 0:
                        signalView.setImageResource(R.drawable.ic_main_signal_networkclass_4g_red);
                        break;
                    default:
                        signalView.setImageResource(R.drawable.ic_main_signal_networkclass_3g_red);
                        break;
                }
            }
            signalView.setVisibility(VISIBLE);
            networkClassView.setVisibility(GONE);
        }
        // Records which state the current icon was drawn for.
        signalView.setTag(currentNetState);
    }

    private void setSignalStrength(int networkClass, int signalLevel) {
		if (signalView != null) {
			int source;
			switch (signalLevel) {
			case 0:
				source = R.drawable.ic_main_signal_strength_0;
				break;
			case 1:
				source = R.drawable.ic_main_signal_strength_1;
				break;
			case 2:
				source = R.drawable.ic_main_signal_strength_2;
				break;
			case 3:
				source = R.drawable.ic_main_signal_strength_3;
				break;
			case 4:
				source = R.drawable.ic_main_signal_strength_4;
				break;
			case 5:
				source = R.drawable.ic_main_signal_strength_5;
				break;
			default:
				// Out-of-range levels are clamped: 7 draws the five-bar icon and -1 draws the
				// empty one.
				source = signalLevel >= 5 ? R.drawable.ic_main_signal_strength_5 : R.drawable.ic_main_signal_strength_0;
				break;
			}
			if (source != 0) {
				signalView.setImageResource(source);
			}
		}
		switch (networkClass) {
		case 1:
			// A level of 0 turns the class icon red. Classes 0 and 3 share the 4G icon, and other
			// classes leave the icon unchanged.
			networkClassView.setImageResource(signalLevel == 0 ? R.drawable.ic_main_signal_networkclass_2g_red : R.drawable.ic_main_signal_networkclass_2g);
			break;
		case 2:
			networkClassView.setImageResource(signalLevel == 0 ? R.drawable.ic_main_signal_networkclass_3g_red : R.drawable.ic_main_signal_networkclass_3g);
			break;
		case 3:
		case 0:
			networkClassView.setImageResource(signalLevel == 0 ? R.drawable.ic_main_signal_networkclass_4g_red : R.drawable.ic_main_signal_networkclass_4g);
			break;
		default:
			break;
		}
    }


    private boolean isWeakSignal(int signalLevel) {
    	// Levels 0 and 1 count as weak. This threshold controls when icons appear if
    	// alwaysShowSignal is false.
    	return signalLevel <= 1;
    }
	private void setWifiStrength(int level) {
		int source;
		// Levels are clamped to 0 through 3: -2 draws wifi_0 and 4 draws wifi_3.
		if (level <= 0) {
			source = R.drawable.ic_main_wifi_0;
		} else if (level == 1) {
			source = R.drawable.ic_main_wifi_1;
		} else if (level == 2) {
			source = R.drawable.ic_main_wifi_2;
		} else if (level >= 3) {
			source = R.drawable.ic_main_wifi_3;
		} else {
			source = R.drawable.ic_main_wifi_0;
		}
		if (signalView != null) {
			if (source != 0)
			signalView.setImageResource(source);
		}
	}

	/**
	 * The default is true. NaviStatusTipView passes false so that signal icons appear only for
	 * weak signals.
	 */
	public void setAlwaysShowSignal(boolean alwaysShowSignal) {
		this.alwaysShowSignal = alwaysShowSignal;
	}

	/**
	 * When false, the hotspot icon stays hidden regardless of the system hotspot state.
	 */
	public void setShowHotpot(boolean showHotpot) {
		this.showHotpot = showHotpot;
	}
}
