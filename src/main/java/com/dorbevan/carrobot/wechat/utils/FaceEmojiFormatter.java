/*
 * Turns chat text containing face and head-icon tokens into either inline images or plain words,
 * using one lazily created shared instance. The constructor compiles a single pattern that matches
 * either kind of token, and both public methods scan text with it. formatWithFace loads each
 * matched token's image from the app assets and overlays it as an ImageSpan on a copy of the text.
 * convertEmoji replaces each face token with the words WcFaceIcons gives for it, then replaces
 * every "@" with a fixed Chinese word.
 */
package com.dorbevan.carrobot.wechat.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.dorbevan.aibase.common.AILog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FaceEmojiFormatter {

	private static FaceEmojiFormatter instance;
	private int faceSize = 70;
	private final WcEmojiHeadIcons headIcons = new WcEmojiHeadIcons();

	/**
	 * Compiled once in the constructor and shared by both formatting methods.
	 */
	private final Pattern pattern;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized FaceEmojiFormatter getInstance() {
		if (instance == null) {
			instance = new FaceEmojiFormatter();
		}
		return instance;
	}
	
	private FaceEmojiFormatter() {
		pattern = buildPattern();
	}
	
	private Pattern buildPattern() {
		// The head-icon alternative comes first, so when both alternatives could match at the same
		// position, the head-icon match is tried first.
		return Pattern.compile("(" + headIcons.getRegex() + "|" + WcFaceIcons.getRegex() + ")");
	}
	
	/**
	 * Returns null for null input; otherwise returns a builder over a copy of the text. Matched
	 * tokens with a loadable asset become images of size by size pixels.
	 */
	public CharSequence formatWithFace(Context context, CharSequence text, int size) {
		if (text == null) {
			return null;
		} else {
			SpannableStringBuilder ssb = new SpannableStringBuilder(text);
			Matcher m = pattern.matcher(text);
			while (m.find()) {
				String valueStr = m.group();
				AILog.d("WcFaceMappingManager", "formatTextWithFace(), valueStr:"+valueStr);
				String path;
				// The same test decides which lookup supplies the asset path, so a head-icon token
				// is never looked up among the face icons.
				if (headIcons.isHeadIcon(valueStr)) {
					path = headIcons.getIconPath(valueStr);
				} else {
					path = WcFaceIcons.getIconPath(valueStr);
				}
				InputStream is = null;
				try {
					is = context.getAssets().open(path);
					Drawable f = Drawable.createFromStream(is, path);
					// Without bounds the drawable is zero-sized, and the ImageSpan would draw
					// nothing.
					f.setBounds(0, 0, size, size);
					ssb.setSpan(new ImageSpan(f, ImageSpan.ALIGN_BOTTOM), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			return ssb;
		}
	}

	/**
	 * All matches are collected first and replaced afterwards, so the replacements cannot shift
	 * the match offsets. The map keeps each distinct token once, and String.replace then rewrites
	 * every occurrence of it.
	 */
	public String convertEmoji(String text) {
		Pattern p = this.pattern;
		Matcher m = p.matcher(text);
		
		HashMap<String, String> pairMap = new HashMap<String, String>();
		while (m.find()) {
			String fromEmojiStr = m.group();
			String key = text.subSequence(m.start(), m.end()).toString();
			String value = WcFaceIcons.getWords(key);
			// Appends a full-width comma after each closing bracket. For example, a value "[A][B]"
			// becomes "[A]，[B]，".
			String content = value.replaceAll("\\]", "]，");
			pairMap.put(key, content);
		}
		
		for (Entry<String, String> entry:pairMap.entrySet()) {
			text = text.replace(entry.getKey(), entry.getValue());
		}
		text = text.replace("@","艾特");

		return text;
	}
	
}
