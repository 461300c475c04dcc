/*
 * Collects flags in a FlagSet and notifies a callback once the accumulated set satisfies a check.
 * Each setAndCheck call adds one flag. When hasFlag reports the given check flags as present and a
 * listener exists, the set is cleared and the callback fires.
 */
package com.dorbevan.carrobot.wechat.utils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.kaola.fm.FlagSet;

public class WxFlagSetter {
	
	private FlagSet flags;
	FlagCallback listener;
	
	public WxFlagSetter(FlagCallback listener) {
		flags = new FlagSet();
		this.listener = listener;
	}

	public void setAndCheck(int flag, int flags4Check) {
		flags.addFlag(flag);
		AILog.d("WcFlagSetter", "setAndCheck(), flag:"+flag+", flags:" + flags.getFlags());
		// With a null listener the flags are never cleared here, so they keep accumulating until
		// clearFlag is called.
		if (flags.hasFlag(flags4Check)) {
			if (listener != null) {
				// The set is cleared before the callback, so the callback and any setAndCheck it
				// makes start from an empty set.
				flags.clearFlags();
				listener.onFlagReached();
			}
		}
	}
	
	public void clearFlag() {
		AILog.d("WcFlagSetter", "clearFlag()");
		flags.clearFlags();
	}

	public interface FlagCallback {
		void onFlagReached();
	}

}
