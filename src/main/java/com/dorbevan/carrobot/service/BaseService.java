package com.dorbevan.carrobot.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.util.NetUtil;

/**
 * Base for services that track connectivity. networkOk and wifiRssi are updated by
 * connectivityReceiver once registerConnectivityReceiver has run.
 */
public class BaseService extends Service {

	protected boolean networkOk = false;
	protected int wifiRssi = 0;
	private boolean receiverRegistered = false;

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service cannot be bound.
		return null;
	}

	protected void registerConnectivityReceiver() {
		AILog.i("KeepAliveService", "registerReceiver...");

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);     
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION); 
		// The same action as WifiManager.RSSI_CHANGED_ACTION, which onReceive checks.
		filter.addAction("android.net.wifi.RSSI_CHANGED");
		this.registerReceiver(connectivityReceiver, filter);
		receiverRegistered = true;

	}

	protected void unregisterConnectivityReceiver() {
		AILog.i("KeepAliveService", "unregisterReceiver...");

		if(receiverRegistered){
			this.unregisterReceiver(connectivityReceiver);
			receiverRegistered = false;
		}
	}


	public final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		private String tag = "ConnectivityReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			//获取联网管理器
			ConnectivityManager connectMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			String action = intent.getAction();

			if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
				NetworkInfo mobInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifiInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				boolean hasWifi = wifiInfo != null ? wifiInfo.isConnected() : false;

				boolean hasNet = false;
				// mobInfo is null on devices without mobile networking, which counts as not
				// connected.
				if (mobInfo != null) {
					hasNet = mobInfo.isConnected();
				}

				AILog.i(tag, "网络状态改变: wifi:" + hasWifi + ", 3g:" + hasNet);

				NetworkInfo  info = connectMgr.getActiveNetworkInfo();  
				if(info != null) {
					AILog.i(tag, "TypeName:" + info.getTypeName() + " ,SubtypeName:" + info.getSubtypeName() + " ,State:" + info.getState() + " ,DetailedState:" + info.getDetailedState().name() + " ,ExtraInfo:"  + info.getExtraInfo() + " ,connType:" + info.getType());
					String log_state = (hasWifi ? "WIFI" : (hasNet ? "MOBILE" : ""));
					if (NetworkInfo.State.CONNECTED == info.getState()) {
						AILog.e(tag, log_state + " CONNECTED", LogLevel.RELEASE);
					} else if (NetworkInfo.State.DISCONNECTED == info.getState()) {
						AILog.e(tag, log_state + " DISCONNECTED", LogLevel.RELEASE);
					}
				}else {
					AILog.e(tag, "NetworkInfo is NULL");
				}

				// Online if either Wi-Fi or mobile is connected, whatever the active network
				// reports.
				boolean state = hasWifi || hasNet;
				updateNetworkState(state);

			}else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
				// Falls back to -200 when the extra is missing, which calculateSignalLevel maps to
				// level 0.
				wifiRssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -200);
				AILog.e(tag, "RSSI_CHANGED_ACTION, wifiRssi:" + wifiRssi);
			}

			// Runs on every broadcast, including Wi-Fi state changes, using the last stored RSSI.
			// Levels run from 0 to 3.
			int iconLevel = WifiManager.calculateSignalLevel(wifiRssi, 4);
			NetUtil.getInstance().handleNetState(context, connectMgr, iconLevel);
		}
		private void updateNetworkState(boolean state) {
			networkOk = state;
			if(networkOk){
				AILog.i(tag, "------------> Network is ok", LogLevel.RELEASE);

			} else {
				AILog.i(tag, "------------> Network is invalidate", LogLevel.RELEASE);

			}
		}
	};


}
