package com.dorbevan.carrobot.wechat;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * `wechat 张三: 晚上一起吃饭`: AutoReplyService queues it, the widget shows the sender and the text, the
 * prompt is spoken on the WeChat channel; 播报 reads the message.
 */
public class WeChatIncomingTest extends WeChatHostTest {

	@Test
	public void incomingMessageIsShownAnnouncedAndRead() {
		wechat.post("张三", "晚上一起吃饭");
		assertTrue("prompt", waitUntil(() -> spokenToEnd("张三发来微信，播报还是忽略？"), 20000));
		assertTrue(host.visibleTexts().contains("张三"));
		assertTrue(host.visibleTexts().contains("晚上一起吃饭"));
		assertTrue(host.visibleTexts().contains("播报"));

		say("播报");
		assertTrue("message read", waitUntil(() -> spoken("refText:晚上一起吃饭"), 20000));
		assertTrue(waitUntil(() -> host.visibleTexts().contains("回复"), 10000));
	}
}
