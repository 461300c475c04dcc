package com.ximalaya.ting.android.opensdk.player.service;

/** Stand-in for the Ximalaya open SDK's player error (see XmPlayerManager): the media player's error codes. */
public class XmPlayerException extends Exception {
	public XmPlayerException(int what, int extra, String detail) {
		super("media player error " + what + "/" + extra + (detail != null ? ": " + detail : ""));
	}
}
