package com.dorbevan.carrobot.service;

import static org.junit.Assert.assertEquals;

import com.dorbevan.aibase.encrypt.MD5Util;
import com.dorbevan.carrobot.wechat.utils.WxIncomingMsgQueue;
import com.dorbevan.host.DeviceHost;
import com.dorbevan.host.WeChatStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The messenger's notifications as AutoReplyService queues them: text is queued under the sender,
 * content that starts with a media tag ([图片], [微信红包]...) is not.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoReplyServiceTest {

	@Test
	public void mediaNotificationsAreNotQueued() {
		WeChatStandIn wechat = new WeChatStandIn(new DeviceHost(true));
		String id = MD5Util.getStringMD5("张三");
		wechat.post("张三", "[图片]");
		wechat.post("张三", "[微信红包]恭喜发财，大吉大利");
		assertEquals(0, WxIncomingMsgQueue.getInstance().getQueueSize(id));
		wechat.post("张三", "好的");
		assertEquals(1, WxIncomingMsgQueue.getInstance().getQueueSize(id));
		assertEquals(" 好的", WxIncomingMsgQueue.getInstance().peekMsgInfo(id).getContent());
	}
}
