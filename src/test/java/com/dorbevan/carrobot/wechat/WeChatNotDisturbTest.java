package com.dorbevan.carrobot.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbevan.carrobot.database.WcDBHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * 免打扰 puts the sender in wc_contacts as black (WxWhiteBlackList): the sender's later messages are
 * not announced, other senders' are; the app's teardown (WeChatManager.destroy) clears the list.
 */
public class WeChatNotDisturbTest extends WeChatHostTest {

	@Test
	public void senderOnDoNotDisturbIsNotAnnounced() {
		wechat.post("张三", "晚上一起吃饭");
		assertTrue(waitUntil(() -> spokenToEnd("张三发来微信"), 20000));
		say("免打扰");
		assertTrue(waitUntil(() -> spokenToEnd("好的，张三的消息不再播报"), 20000));
		assertEquals(1, blackList().size());

		wechat.post("张三", "你在哪");
		wechat.post("李四", "明天开会");
		assertTrue(waitUntil(() -> spoken("refText:李四发来微信"), 20000));
		assertFalse(host.visibleTexts().contains("你在哪"));
		assertEquals(1, count("refText:张三发来微信"));

		host.close();
		assertTrue(blackList().isEmpty());
	}

	private static List<String> blackList() {
		List<String> white = new ArrayList<>();
		List<String> black = new ArrayList<>();
		WcDBHelper.getInstance(RuntimeEnvironment.getApplication()).loadContacts(white, black);
		return black;
	}
}
