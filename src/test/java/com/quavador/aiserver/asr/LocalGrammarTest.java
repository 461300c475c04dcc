/*
 * Runs the ASR client against AIAsrService and GramResUpdateService inside Robolectric, with
 * HeardSpeech supplying the spoken text. Robolectric neither creates a service on bind nor runs
 * one on startService, so bind and runStartedServices do both by hand. The polling helpers keep
 * the main looper, those services and the wall clock moving until a file or an event appears, or
 * until 15 seconds pass. Listener calls arrive in events as text through recorder proxies.
 */
package com.quavador.aiserver.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.quavador.AIResult;
import com.quavador.aiserver.GramResUpdateService;
import com.quavador.aiserver.ServerApplication;
import com.quavador.aiserver.asr.client.AsrClient;
import com.quavador.aiserver.asr.client.AsrListener;
import com.quavador.standin.HeardSpeech;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Local recognition through the ASR client and service on the engine stand-in: a grammar sent with
 * updateGram is compiled by GramResUpdateService, and the mixed recognizer without cloud knows only
 * its sentences.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServerApplication.class)
public class LocalGrammarTest {

	/**
	 * Filled by the recorder proxies and drained in arrival order by await.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// HeardSpeech holds class-level state, so it is cleared before each test.
		HeardSpeech.clear();
		bind(AIAsrService.class);
	}

	@Test
	public void aSentenceOutsideTheLocalGrammarIsNotRecognized() throws Exception {
		AsrClient asr = AsrClient.createAsrClient(app, "mix.test", recorder(AsrListener.class, "asr"));
		asr.updateGram("mix.test", "$contact = 张三|李四;\n( 打电话给 | 呼叫 ) $contact;");
		// The compiled net is written as res + ".local.net.bin" in the files directory, and the
		// test waits for it before listening.
		awaitFile(new File(app.getFilesDir(), "mix.test.local.net.bin"));
		Bundle local = new Bundle();
		// With the cloud off only the local grammar can match.
		local.putBoolean("cloudEnable", false);
		local.putInt("pauseTime", 300);

		asr.startListening(local);
		HeardSpeech.say("打电话给王五");
		// The event text after "asr.onResults|" is the result JSON, whose "result" object holds
		// rec and conf.
		JSONObject outside = new JSONObject(await("asr.onResults").substring("asr.onResults|".length())).getJSONObject("result");
		// 王五 is not a $contact, so 打电话给王五 is outside the grammar: rec is empty and the confidence
		// stays below 0.4.
		assertEquals("", outside.getString("rec"));
		assertTrue(outside.getDouble("conf") < 0.4);

		asr.startListening(local);
		HeardSpeech.say("呼叫李四");
		JSONObject inside = new JSONObject(await("asr.onResults").substring("asr.onResults|".length())).getJSONObject("result");
		assertEquals("呼叫李四", inside.getString("rec"));
	}

	@Test
	public void theNewestRequestsNetWinsOverAnOlderCompileThatEndsLater() throws Exception {
		// the older request's grammar (40000 sentences) compiles longer than the newer one's
		StringBuilder names = new StringBuilder("$a = 甲0");
		for (int i = 1; i < 200; i++) {
			names.append("|甲").append(i);
		}
		// $a and $b each list 200 names, so $a $b expands to 200 × 200 = 40000 sentences such as
		// 甲0乙0, against two sentences in the newer grammar.
		String older = names + ";\n" + names.toString().replace("$a = ", "$b = ").replace('甲', '乙') + ";\n$a $b;";
		ServiceController<GramResUpdateService> service = Robolectric.buildService(GramResUpdateService.class).create();
		service.withIntent(gram("mix.test", older)).startCommand(0, 1);
		service.withIntent(gram("mix.test", "( 打电话给 | 呼叫 ) 李四;")).startCommand(0, 2);
		File net = new File(app.getFilesDir(), "mix.test.local.net.bin");
		long end = System.currentTimeMillis() + 15000;
		// Waits until the service stops itself or 15 seconds pass, idling the looper and sleeping
		// so that work outside the looper can progress.
		while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		String sentences = new String(Files.readAllBytes(net.toPath()), StandardCharsets.UTF_8);
		// The net file holds the sentences as text, so the check reads it: the newer 呼叫李四 must be
		// there, and the older first sentence 甲0乙0 must not.
		assertTrue("the older request's net replaced the newer one", sentences.contains("呼叫李四") && !sentences.contains("甲0乙0"));
	}

	private Intent gram(String res, String xbnf) {
		return new Intent(GramResUpdateService.ACTION_UPDATE_GRAM_RES).putExtra(GramResUpdateService.KEY_RES, res)
				.putExtra(GramResUpdateService.KEY_XBNF, xbnf);
	}

	/** Binds the clients' intent for cls to a service Robolectric builds (it makes none on bind). */
	private void bind(Class<? extends Service> cls) {
		Service service = Robolectric.buildService(cls).create().get();
		ComponentName name = new ComponentName("com.dorbevan.carrobot", cls.getName());
		// The action is "com.quavador.aiserver." plus the simple name, for example
		// com.quavador.aiserver.AIAsrService, with the component in the com.dorbevan.carrobot
		// package.
		Intent intent = new Intent("com.quavador.aiserver." + cls.getSimpleName()).setComponent(name);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
		runStartedServices();
	}

	/** Robolectric starts no service on startService: runs the ones asked for so far. */
	private void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Only GramResUpdateService intents are run, each in a new service instance with start
			// id 1; other started intents are taken off the queue and dropped.
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(GramResUpdateService.class.getName())) {
				Robolectric.buildService(GramResUpdateService.class, intent).create().startCommand(0, 1);
			}
		}
	}

	private void awaitFile(File file) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!file.exists() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			runStartedServices();
			Thread.sleep(10);
		}
		assertTrue(file + " not compiled", file.exists());
	}

	/** The next event starting with prefix, while the main looper and the clock run. */
	private String await(String prefix) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			runStartedServices();
			String e = events.poll();
			if (e != null) {
				if (e.startsWith(prefix)) {
					return e;
				}
				// Events that do not match are skipped, but an onError from any recorder fails the
				// test at once.
				if (e.contains(".onError|")) {
					throw new AssertionError(e);
				}
				continue;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + prefix + " event");
	}

	/** A listener of iface that records each call as "name.method|arg|arg...". */
	private <T> T recorder(Class<T> iface, String name) {
		return iface.cast(Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, (proxy, method, args) -> {
			StringBuilder e = new StringBuilder(name).append('.').append(method.getName());
			for (Object arg : args == null ? new Object[0] : args) {
				// An AIResult is logged as its result object, so the event text holds the JSON
				// that callers of await parse.
				e.append('|').append(arg instanceof AIResult ? ((AIResult) arg).getResultObject() : arg);
			}
			events.add(e.toString());
			return null;
		}));
	}
}
