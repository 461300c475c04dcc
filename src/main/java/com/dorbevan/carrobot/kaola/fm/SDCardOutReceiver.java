/*
 * Listens for external storage broadcasts: mount and eject are only logged, while unmount posts
 * ActiveEvent(true) on the default EventBus. Any other action is ignored.
 */
package com.dorbevan.carrobot.kaola.fm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.event.ActiveEvent;

import de.greenrobot.event.EventBus;

public class SDCardOutReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) { 
			AILog.d("SDCardOutReceiver", "Received SDCard Mount Event!");
		} else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
			AILog.d("SDCardOutReceiver", "Received SDCard UnMount Event!");
			EventBus.getDefault().post(new ActiveEvent(true));
		} else if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
			AILog.d("SDCardOutReceiver", "Received SDCard eject Event!");
		}
	}
}
