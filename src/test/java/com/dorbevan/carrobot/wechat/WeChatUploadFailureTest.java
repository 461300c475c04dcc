package com.dorbevan.carrobot.wechat;

import static org.junit.Assert.assertTrue;

import com.dorbevan.host.Backend;

import org.junit.Test;

/**
 * A voice reply whose upload fails (the server can't be reached) speaks 语音发送失败，请重试 and sends
 * nothing.
 */
public class WeChatUploadFailureTest extends WeChatHostTest {

	@Test
	public void failedUploadSpeaksTheTip() {
		wechat.post("张三", "晚上一起吃饭");
		assertTrue(waitUntil(() -> spokenToEnd("张三发来微信"), 20000));
		say("语音回复");
		assertTrue(waitUntil(() -> spokenToEnd("请说出回复内容"), 30000));
		say("我马上就到了");
		assertTrue(waitUntil(() -> host.visibleTexts().contains("__音频消息__我马上就到了"), 20000));
		Backend.stop();
		assertTrue("tip", waitUntil(() -> spoken("refText:语音发送失败，请重试"), 20000));
		assertTrue(wechat.received().isEmpty());
	}
}
