/*
 * Turns an incoming chat message into a WeChatType speech task. fromMsgInfo first strips HTML from
 * the message content, then builds the spoken sentence by message type: it adds a speaker label to
 * group text, faces and unsupported group messages, adds the nickname to location messages, and
 * converts emoji codes for text and faces. Audio messages become a task only when their extracted
 * text is non-empty. Any other type is logged and yields null, so callers must check the result.
 * The source message stays attached and can be read back through getMsgInfo.
 */
package com.dorbevan.carrobot.tts.bean;

import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.bean.WeChatIncomingMsgInfo;
import com.dorbevan.carrobot.sds.task.SdsTask;
import com.dorbevan.carrobot.wechat.utils.FaceEmojiFormatter;
import com.dorbevan.carrobot.wechat.utils.HtmlTextExtractor;

/** 微信语音播报任务
 * 
 */
public class WeChatTTSInfo extends TTSInfo {

	private WeChatIncomingMsgInfo msgInfo;

	public WeChatTTSInfo(SdsTask task, String refText) {
		super(task, refText, null);
		setType(TTSType.WeChatType);
	}

	/**
	 * Delegates to the two-argument constructor first so that the type is set, then attaches the
	 * message.
	 */
	public WeChatTTSInfo(SdsTask task, String refText, WeChatIncomingMsgInfo info) {
		this(task, refText);
		this.msgInfo = info;
	}

	public WeChatIncomingMsgInfo getMsgInfo() {
		return msgInfo;
	}

	/**
	 * Concatenates name, label, ": " and content, so ("A", "说", "hi") gives "A说: hi".
	 */
	private static String joinWithLabel(String name, String type, String content) {
		return name + type + ": " + content;
	}

	/**
	 * Wraps plain content as a text message with no SDS task and sends it through fromMsgInfo, so
	 * it gets the same HTML stripping and emoji conversion as a received text.
	 */
	public static WeChatTTSInfo fromText(String content) {
		return fromMsgInfo(null, WeChatIncomingMsgInfo.createTextMsg(null, null, content));
	}

	public static WeChatTTSInfo fromMsgInfo(SdsTask task, WeChatIncomingMsgInfo msgInfo) {

		// msgInfo and its type must be non-null, because the type is compared with equals before
		// any other check.
		WeChatIncomingMsgInfo.MsgType type = msgInfo.getType();

		String content = HtmlTextExtractor.toPlainText(msgInfo.getContent());
		if (type.equals(WeChatIncomingMsgInfo.MsgType.TYPE_TEXT) || type.equals(WeChatIncomingMsgInfo.MsgType.TYPE_NAVI)
				|| type.equals(WeChatIncomingMsgInfo.MsgType.TYPE_FACE) || type.equals(WeChatIncomingMsgInfo.MsgType.TYPE_UNSUPPORT)) {

			if (type.equals(WeChatIncomingMsgInfo.MsgType.TYPE_TEXT)) {
				// 群聊消息前加上发言人和“说: ”
				if (msgInfo.isGroup()) {
					content = joinWithLabel(msgInfo.getGroupMember().getName(), "说", content);
				}
				content = FaceEmojiFormatter.getInstance().convertEmoji(content);
				return new WeChatTTSInfo(task, content, msgInfo);
			} else if (type.equals(WeChatIncomingMsgInfo.MsgType.TYPE_FACE)) {
				// 收到表情
				String nick = msgInfo.getNickName();
				if (msgInfo.isGroup()) {
					nick = msgInfo.getGroupMember().getName();
				}
				content = joinWithLabel(nick, "发来表情", content);
				content = FaceEmojiFormatter.getInstance().convertEmoji(content);
				return new WeChatTTSInfo(task, content, msgInfo);
			} else if (type.equals(WeChatIncomingMsgInfo.MsgType.TYPE_NAVI)) {
				// 位置消息，导航还是忽略
				content = msgInfo.getNickName() + "发来位置信息: " + content + "，导航还是忽略";

				return new WeChatTTSInfo(task, content, msgInfo);
			} else if (type.equals(WeChatIncomingMsgInfo.MsgType.TYPE_UNSUPPORT)) {
				// Unsupported messages get a label only in groups; otherwise the plain extracted
				// text is spoken.
				if (msgInfo.isGroup()) {
					content = joinWithLabel(msgInfo.getGroupMember().getName(), "发来", content);
				}
				return new WeChatTTSInfo(task, content, msgInfo);
			}
		} else if (type.equals(WeChatIncomingMsgInfo.MsgType.TYPE_AUDIO)) {
			// Audio is spoken only when HTML extraction left some text; otherwise the method falls
			// through and returns null.
			if (!TextUtils.isEmpty(content))
				return new WeChatTTSInfo(task, content, msgInfo);
		} else {
			AILog.e("WeChatTTSInfo", "Not specified res when task_wx_msg");
		}
		// Reached only for audio with empty text or for a type that no branch handles, because
		// each of the four inner branches returns.
		return null;
	}
}
