package com.dorbevan.carrobot.wechat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavador.standin.HeardSpeech;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * A call that rings and ends while a message is dictated, with no incoming message current: the
 * WeChat dialog's key handling stays whole.
 */
public class WeChatCallDuringDictationTest extends WeChatHostTest {
	@Test
	public void aCallRingingAndEndingDuringDictationIsHandledByTheWeChatDialog() {
		wechat.post("张三", "晚上一起吃饭");
		assertTrue(waitUntil(() -> spokenToEnd("张三发来微信"), 20000));
		say("忽略");
		host.waitFor(2000);

		HeardSpeech.say("萝卜");
		say("发微信给张三");
		assertTrue(waitUntil(() -> spokenToEnd("请说出要发给张三的内容"), 30000));
		host.phone.ring("13800138001");
		host.waitFor(2000);
		host.phone.hangUp();
		host.waitFor(2000);
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Event")) {
			assertFalse("the call's key events failed in the WeChat dialog: " + item.throwable,
					item.msg.startsWith("Could not dispatch event") && item.throwable instanceof NullPointerException);
		}
	}
}
