package com.dorbevan.carrobot.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * 回复, the dictation, 发送: the reply goes through WxFsm and AutoReplyService into the messenger's chat
 * window.
 */
public class WeChatReplyTest extends WeChatHostTest {

	@Test
	public void dictatedReplyReachesTheChatWindow() {
		wechat.post("张三", "晚上一起吃饭");
		assertTrue(waitUntil(() -> spokenToEnd("张三发来微信"), 20000));
		say("回复");
		assertTrue(waitUntil(() -> spokenToEnd("请说出回复内容"), 30000));
		say("好的马上到");
		assertTrue(waitUntil(() -> spokenToEnd("好的马上到，发送还是重说？"), 20000));
		assertTrue(host.visibleTexts().contains("好的马上到"));
		say("发送");
		assertTrue("sent", waitUntil(() -> !wechat.received().isEmpty(), 20000));
		assertEquals("张三: 好的马上到", wechat.received().get(0));
	}
}
