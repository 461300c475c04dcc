/*
 * Covers the chat path end to end, then how TuringChat maps responses to results. The first test
 * starts Backend and the app, switches chat on through the HUD preference, says 萝卜 and then a
 * weather question through HeardSpeech, and waits for the answer to show up in TTSManager's log.
 * The second asks ChatManager directly, then calls TuringChat's private response handler by
 * reflection with prepared responses, so each error code and the weather text can be checked one
 * by one.
 */
package com.dorbevan.aichat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorbevan.aichat.base.ChatQueryOption;
import com.dorbevan.aichat.base.ChatSource;
import com.dorbevan.aichat.bean.ChatInfo;
import com.dorbevan.aichat.impl.TuringChat;
import com.dorbevan.aichat.impl.turing.TuringResponse;
import com.dorbevan.aibase.http.http.ResponseHandler;
import com.dorbevan.carrobot.HomeSteps;
import com.dorbevan.carrobot.activity.MainActivity;
import com.dorbevan.host.Backend;
import com.dorbevan.host.DeviceHost;
import com.dorbevan.util.PrefHelper;
import com.quavador.standin.HeardSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * With chat on, a sentence no rule takes goes through ChatTask, ChatManager and TuringChat to the
 * chat API and its answer is spoken; then TuringChat's answers and error codes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {

	private DeviceHost host;

	/**
	 * Closes the host a test opened; the second test opens none.
	 */
	@After
	public void tearDown() {
		if (host != null) {
			host.close();
		}
	}

	@Test
	public void weatherQuestionSpeaksTheChatAnswer() throws Exception {
		Backend.start();
		host = HomeSteps.firstStart();
		Activity main = host.foreground();
		assertEquals(MainActivity.class, main.getClass());
		// Chat has to be on before the question; commit writes the preference synchronously.
		PrefHelper.getHudPreferences(main).edit().putBoolean("chat_open", true).commit();

		HeardSpeech.say("萝卜");
		host.waitFor(4000);
		HeardSpeech.say("今天天气怎么样");
		LocalDate today = LocalDate.now();
		// The expected start of the answer follows today's date, e.g. on 3 March
		// "refText:北京:3月3日，周"; only this start is matched.
		String answer = "refText:北京:" + today.getMonthValue() + "月" + today.getDayOfMonth() + "日，周";
		// Polls the log up to 60 times every 250 ms, about 15 s in all.
		for (int i = 0; i < 60 && !spoken(answer); i++) {
			host.waitFor(250);
		}
		assertTrue("the weather answer was not spoken", spoken(answer));
	}

	@Test
	public void turingAnswersAndErrorCodes() throws Exception {
		Backend.start();
		ChatManager.getInstance().init(RuntimeEnvironment.getApplication());
		// Each ask is a new query through ChatManager that waits up to 10 s for its first result.
		assertEquals(ChatInfo.STATUS.OK, ask("你好").getStatus());
		assertEquals("你好，我是你的车载小助手萝卜，很高兴和你聊天。", ask("你好").getOutput());
		// no info: the API's 40002
		assertEquals("我有点懵了。", ask("").getOutput());

		// the API's other error codes and its weather text, as the chat's handler gets them
		TuringChat chat = new TuringChat();
		BlockingQueue<ChatInfo> results = new LinkedBlockingQueue<>();
		// setAccessible lets the test read the private handler field and call it directly.
		Field f = TuringChat.class.getDeclaredField("handler");
		f.setAccessible(true);
		// one answer a question: each response below answers its own start
		for (int code : new int[] {40001, 40004, 40007}) {
			chat.start("你好", results::add);
			// Each of these codes is expected to give the same fallback text.
			handlerOf(chat, f).onSuccess(response("{\"code\":" + code + ",\"text\":\"x\"}"), false);
			assertEquals("我有点懵了。", results.poll(1, TimeUnit.SECONDS).getOutput());
		}
		chat.start("你好", results::add);
		handlerOf(chat, f).onSuccess(response("{\"code\":100000,\"text\":\"上海:3/1 周五,8-12° 小雨;3/2 周六,6-10° 阴;3/3 周日,7-13° 晴\"}"), false);
		// Each day is rewritten: the date as 月 and 日, the range with 到 and 度, days separated by ；,
		// and only two of the three days are expected.
		assertEquals("上海:3月1日，周五，8到12度，小雨；3月2日，周六，6到10度，阴；", results.poll(1, TimeUnit.SECONDS).getOutput());
		chat.start("你好", results::add);
		// A missing response gives a result with ERROR status.
		handlerOf(chat, f).onFailure(ResponseHandler.NO_RESPONSE);
		assertEquals(ChatInfo.STATUS.ERROR, results.poll(1, TimeUnit.SECONDS).getStatus());
		chat.stop();
	}

	@SuppressWarnings("unchecked")
	private static ResponseHandler<Object> handlerOf(TuringChat chat, Field f) throws IllegalAccessException {
		return (ResponseHandler<Object>) f.get(chat);
	}

	private static ChatInfo ask(String input) throws InterruptedException {
		BlockingQueue<ChatInfo> results = new LinkedBlockingQueue<>();
		// Waits up to 10 s for the first result, then stops the query the option describes.
		ChatManager.getInstance().start(new ChatQueryOption(input, ChatSource.Turing), results::add);
		ChatInfo info = results.poll(10, TimeUnit.SECONDS);
		ChatManager.getInstance().stop(new ChatQueryOption(input, ChatSource.Turing));
		return info;
	}

	private static TuringResponse response(String body) {
		TuringResponse response = new TuringResponse();
		response.parse(body);
		return response;
	}

	private static boolean spoken(String text) {
		// Spoken text is found through TTSManager's log lines as ShadowLog captured them.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TTSManager")) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}
}
