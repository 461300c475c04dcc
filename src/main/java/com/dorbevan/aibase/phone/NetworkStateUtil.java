package com.dorbevan.aibase.phone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorbevan.aibase.AiBase;

/** Network state of the device. */
public class NetworkStateUtil {

	/** Whether a network is connected now. */
	public static boolean isNetWorkOK() {
		ConnectivityManager cm = (ConnectivityManager) AiBase.getInst().getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
