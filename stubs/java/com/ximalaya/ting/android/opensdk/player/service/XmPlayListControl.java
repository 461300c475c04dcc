package com.ximalaya.ting.android.opensdk.player.service;

/** Stand-in for the Ximalaya open SDK's play-list control (see XmPlayerManager). */
public class XmPlayListControl {
	public enum PlayMode {
		/** Play the chosen track once, then stop. */
		PLAY_MODEL_SINGLE
	}
}
