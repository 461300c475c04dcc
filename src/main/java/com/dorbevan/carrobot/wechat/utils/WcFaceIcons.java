package com.dorbevan.carrobot.wechat.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * WeChat's built-in faces as they appear in message text, e.g. "[微笑]". Each face's image is the
 * asset wechat_face/face_NNN.png, NNN being its place in the list. For speech, a face is read as
 * its bracketed name, and an emoticon (see WcEmojiHeadIcons) as the name WeChat gives it, or as
 * "[表情]" when it has none.
 */
public class WcFaceIcons {

	private static final String[] FACES = {
			"微笑", "撇嘴", "色", "发呆", "得意", "流泪", "害羞", "闭嘴", "睡", "大哭",
			"尴尬", "发怒", "调皮", "呲牙", "惊讶", "难过", "酷", "冷汗", "抓狂", "吐",
			"偷笑", "愉快", "白眼", "傲慢", "饥饿", "困", "惊恐", "流汗", "憨笑", "悠闲",
			"奋斗", "咒骂", "疑问", "嘘", "晕", "疯了", "衰", "骷髅", "敲打", "再见",
			"擦汗", "抠鼻", "鼓掌", "糗大了", "坏笑", "左哼哼", "右哼哼", "哈欠", "鄙视", "委屈",
			"快哭了", "阴险", "亲亲", "吓", "可怜", "菜刀", "西瓜", "啤酒", "篮球", "乒乓",
			"咖啡", "饭", "猪头", "玫瑰", "凋谢", "嘴唇", "爱心", "心碎", "蛋糕", "闪电",
			"炸弹", "刀", "足球", "瓢虫", "便便", "月亮", "太阳", "礼物", "拥抱", "强",
			"弱", "握手", "胜利", "抱拳", "勾引", "拳头", "差劲", "爱你", "NO", "OK",
			"跳跳", "发抖", "怄火", "转圈", "奸笑", "机智", "皱眉", "耶", "红包", "發",
			"福", "鸡", "嘿哈", "捂脸", "吃瓜", "加油", "汗", "天啊", "社会社会", "旺柴",
			"好的", "哇", "打脸", "破涕为笑", "苦涩", "翻白眼", "裂开"};

	/** emoticon code point to the name WeChat reads it as */
	private static final Map<Integer, String> EMOTICON_WORDS = new HashMap<Integer, String>();

	private static final Map<String, Integer> INDEX = new HashMap<String, Integer>();

	private static final String REGEX;

	static {
		StringBuilder sb = new StringBuilder("\\[(?:");
		for (int i = 0; i < FACES.length; i++) {
			INDEX.put("[" + FACES[i] + "]", i);
			if (i > 0) {
				sb.append('|');
			}
			sb.append(FACES[i]);
		}
		REGEX = sb.append(")\\]").toString();

		EMOTICON_WORDS.put(0x1F604, "笑脸");
		EMOTICON_WORDS.put(0x1F637, "生病");
		EMOTICON_WORDS.put(0x1F602, "破涕为笑");
		EMOTICON_WORDS.put(0x1F61D, "吐舌");
		EMOTICON_WORDS.put(0x1F633, "脸红");
		EMOTICON_WORDS.put(0x1F631, "恐惧");
		EMOTICON_WORDS.put(0x1F614, "失望");
		EMOTICON_WORDS.put(0x1F612, "无语");
		EMOTICON_WORDS.put(0x1F64F, "合十");
	}

	public static String getRegex() {
		return REGEX;
	}

	/**
	 * Null for text that is no face.
	 */
	public static String getIconPath(String face) {
		Integer index = INDEX.get(face);
		return index == null ? null : String.format("wechat_face/face_%03d.png", index);
	}

	public static String getWords(String key) {
		if (INDEX.containsKey(key)) {
			return key;
		}
		if (key != null && WcEmojiHeadIcons.isEmoticon(key)) {
			String name = EMOTICON_WORDS.get(key.codePointAt(0));
			return "[" + (name == null ? "表情" : name) + "]";
		}
		return key;
	}
}
