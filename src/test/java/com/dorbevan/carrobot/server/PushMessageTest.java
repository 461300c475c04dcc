/*
 * Checks PushMessageNotifier and ServerInteract, which are singletons, so each notifier test stops
 * the notifier at the end. run sleeps in real time and then runs whatever is due on the main
 * looper, so both timers and posted work advance. The notifier tests queue places and count what
 * the listener is given; the keep-alive test starts with the backend down and reads the log to see
 * whether a later request succeeded.
 */
package com.dorbevan.carrobot.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorbevan.carrobot.event.ResponseEvent;
import com.dorbevan.carrobot.notification.PushMessage;
import com.dorbevan.carrobot.notification.PushMessageNotifier;
import com.dorbevan.carrobot.ui.screen.manager.MainManager;
import com.dorbevan.host.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * A pushed place is shown at once, again every 10 s while unanswered, and the next one after it is acknowledged.
 * The keep-alive message reports alive, and tries again 5 s after a request that fails.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

	@Test
	public void queuedPlaceRepeatsUntilAcknowledged() throws Exception {
		final List<String> shown = new ArrayList<String>();
		PushMessageNotifier notifier = PushMessageNotifier.getInstance();
		notifier.setListener(new PushMessageNotifier.PushMessageListener() {
			@Override
			public void onMessage(PushMessage msg) {
				shown.add(msg.getMessage());
			}
		});
		// Two places are queued; only the first is shown until an acknowledgement arrives.
		notifier.addMessage(new PushMessage(PushMessage.MsgType.WC_LOCATION, "天安门", 39.9, 116.4));
		notifier.addMessage(new PushMessage(PushMessage.MsgType.WC_ADDRESS, "西单大悦城"));
		run(500);
		assertEquals("[天安门]", shown.toString());
		// 10.3 s covers the 10 s repeat of the unanswered place, with 300 ms to spare.
		run(10300);
		assertEquals("[天安门, 天安门]", shown.toString());

		// A MSG_PUSH_INFO response built with false does not advance the queue; the one built with
		// true does, and the next place is shown.
		MainManager.getInstance().onEvent(new ResponseEvent(false, new JSONObject().put("type", "MSG_PUSH_INFO")));
		run(500);
		assertEquals("[天安门, 天安门]", shown.toString());
		MainManager.getInstance().onEvent(new ResponseEvent(true, new JSONObject().put("type", "MSG_PUSH_INFO")));
		run(500);
		assertEquals("[天安门, 天安门, 西单大悦城]", shown.toString());
		notifier.stop();
	}

	@Test
	public void placesShownAgainAfterStopAndNewListener() throws Exception {
		final List<String> shown = new ArrayList<String>();
		PushMessageNotifier.PushMessageListener listener = new PushMessageNotifier.PushMessageListener() {
			@Override
			public void onMessage(PushMessage msg) {
				shown.add(msg.getMessage());
			}
		};
		PushMessageNotifier notifier = PushMessageNotifier.getInstance();
		notifier.setListener(listener);
		notifier.addMessage(new PushMessage(PushMessage.MsgType.WC_ADDRESS, "西单大悦城"));
		run(500);
		// MainManager.destroy stops the notifier; the rebuilt screen's MainManager.create sets a listener again.
		notifier.stop();
		run(500);
		notifier.setListener(listener);
		notifier.addMessage(new PushMessage(PushMessage.MsgType.WC_ADDRESS, "天坛公园"));
		run(500);
		// The place added after stop and the new listener is still shown, so stopping does not
		// keep the notifier from working again.
		assertEquals("[西单大悦城, 天坛公园]", shown.toString());
		notifier.stop();
	}

	@Test
	public void keepAliveTriesAgainAfterAFailedRequest() throws Exception {
		// The backend is down for the first request, so that one fails; it comes back after 1 s.
		Backend.stop();
		ServerInteract.startKeepAlive("{\"hudCmdType\":\"KEEP_ALIVE\"}");
		Thread.sleep(1000);
		Backend.start();
		// 7 s covers the 5 s retry after the failed request, with margin.
		long end = System.currentTimeMillis() + 7000;
		while (System.currentTimeMillis() < end && !answered()) {
			Thread.sleep(200);
		}
		assertTrue("no keep-alive after the backend came back", answered());
	}

	/**
	 * A keep-alive counts as answered when the ServerInteract tag has logged a line starting with
	 * "WxKeepAliveBiz result:".
	 */
	private static boolean answered() {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ServerInteract")) {
			if (item.msg.startsWith("WxKeepAliveBiz result:")) {
				return true;
			}
		}
		return false;
	}

	private static void run(long ms) throws InterruptedException {
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
