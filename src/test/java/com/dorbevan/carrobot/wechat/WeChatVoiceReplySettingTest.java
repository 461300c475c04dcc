package com.dorbevan.carrobot.wechat;

import static org.junit.Assert.assertTrue;

import com.quavador.standin.HeardSpeech;

import org.junit.Test;

/** The setting 语音回复 (said on the home screen) makes a later reply a voice message: recorded, uploaded, its URL sent. */
public class WeChatVoiceReplySettingTest extends WeChatHostTest {

	@Test
	public void theSettingRecordsTheReplies() {
		HeardSpeech.say("萝卜");
		say("语音回复");
		host.waitFor(3000);
		host.back();
		wechat.post("张三", "晚上一起吃饭");
		assertTrue(waitUntil(() -> spokenToEnd("张三发来微信"), 20000));
		say("回复");
		assertTrue(waitUntil(() -> spokenToEnd("请说出回复内容"), 30000));
		say("我马上就到了");
		assertTrue("sent", waitUntil(() -> !wechat.received().isEmpty(), 30000));
		assertTrue(wechat.received().get(0), wechat.received().get(0).startsWith("张三: http://api.example/service/wx/v1/voice/"));
	}
}
