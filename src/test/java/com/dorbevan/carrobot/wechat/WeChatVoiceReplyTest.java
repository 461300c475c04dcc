package com.dorbevan.carrobot.wechat;

import static org.junit.Assert.assertTrue;

import com.dorbevan.carrobot.bluetoothsync.le.BluetoothLeService;
import com.dorbevan.carrobot.bluetoothsync.le.BtLeCommServiceConnector;
import com.dorbevan.host.RemoteControl;

import org.junit.Test;

/**
 * 语音回复: the recording is encoded to MP3, uploaded by UserRecorderRequest to the voice server, and
 * the voice page's URL it answers is sent to the chat (by the widget's 4 s countdown), once the C2-RC
 * remote linked at the start has dropped its link (while it is linked, the countdown's end sends nothing).
 */
public class WeChatVoiceReplyTest extends WeChatHostTest {

	private RemoteControl remote;

	@Override
	protected void beforeLaunch() {
		host.bindLocally(BluetoothLeService.class);
		remote = new RemoteControl();
		remote.switchOn();
	}

	@Test
	public void recordedReplyIsUploadedAndItsUrlSentWithTheRemoteUnlinked() {
		assertTrue(BtLeCommServiceConnector.getInstance().isConnected());
		remote.link(false);
		host.waitFor(1000);
		wechat.post("张三", "晚上一起吃饭");
		assertTrue(waitUntil(() -> spokenToEnd("张三发来微信"), 20000));
		say("语音回复");
		assertTrue(waitUntil(() -> spokenToEnd("请说出回复内容"), 30000));
		say("我马上就到了");
		assertTrue("sent", waitUntil(() -> !wechat.received().isEmpty(), 30000));
		String sent = wechat.received().get(0);
		assertTrue(sent, sent.matches("张三: http://api\\.example/service/wx/v1/voice/[0-9a-f]{32}"));
	}
}
