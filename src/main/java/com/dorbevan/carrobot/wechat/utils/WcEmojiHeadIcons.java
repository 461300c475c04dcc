package com.dorbevan.carrobot.wechat.utils;

/**
 * The emoticon faces of Unicode (U+1F600 to U+1F64F) that WeChat shows as small heads. Each one's
 * image is the asset wechat_emoji/&lt;code point in hex&gt;.png, e.g. wechat_emoji/1f604.png.
 */
public class WcEmojiHeadIcons {

	private static final int FIRST = 0x1F600;
	private static final int LAST = 0x1F64F;

	static boolean isEmoticon(String text) {
		if (text == null || text.isEmpty()) {
			return false;
		}
		int cp = text.codePointAt(0);
		return cp >= FIRST && cp <= LAST && Character.charCount(cp) == text.length();
	}

	public String getRegex() {
		return "[\\x{1F600}-\\x{1F64F}]";
	}

	public boolean isHeadIcon(String text) {
		return isEmoticon(text);
	}

	public String getIconPath(String text) {
		return "wechat_emoji/" + Integer.toHexString(text.codePointAt(0)) + ".png";
	}
}
