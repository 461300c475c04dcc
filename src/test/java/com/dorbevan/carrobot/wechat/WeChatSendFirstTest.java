package com.dorbevan.carrobot.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavador.standin.HeardSpeech;

import org.junit.Test;

/**
 * Sending first: 发微信给 a sender known from an earlier message dictates to that contact and sends it
 * into the messenger's chat window; 最近联系人 reads the senders and 第N个 dictates to the one picked.
 */
public class WeChatSendFirstTest extends WeChatHostTest {

	@Test
	public void aKnownSenderIsWrittenToByNameAndFromTheRecentContacts() {
		HeardSpeech.say("萝卜");
		say("发微信给张三");
		assertTrue("a name no message came from", waitUntil(() -> spokenToEnd("微信联系人里没有张三"), 20000));

		wechat.post("张三", "晚上一起吃饭");
		assertTrue(waitUntil(() -> spokenToEnd("张三发来微信"), 20000));
		say("忽略");
		host.waitFor(2000);

		HeardSpeech.say("萝卜");
		say("发微信给张三");
		assertTrue("no dictation to 张三", waitUntil(() -> spokenToEnd("请说出要发给张三的内容"), 30000));
		say("好的马上到");
		assertTrue(waitUntil(() -> spokenToEnd("好的马上到，发送还是重说？"), 20000));
		say("发送");
		assertTrue("sent", waitUntil(() -> !wechat.received().isEmpty(), 20000));
		assertEquals("张三: 好的马上到", wechat.received().get(0));
		host.waitFor(2000);

		HeardSpeech.say("萝卜");
		say("最近联系人");
		assertTrue("no recent contacts", waitUntil(() -> spokenToEnd("最近联系人：第一个，张三。"), 20000));
		say("第一个");
		assertTrue("no dictation to the one picked", waitUntil(() -> count("请说出要发给张三的内容") == 2, 20000));
	}
}
