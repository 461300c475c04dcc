/*
 * Runs the speech dialog without any activity. setUp binds the three speech server services,
 * records every UI action as text in a queue, and starts the connector and SdsBrain on its own
 * HandlerThread. It then steps the clock for up to 20 s until the mixed recognizer's grammar file
 * exists. Tests drive the dialog with the wake word, heard speech or injected task tables, and
 * wait for recorded actions by prefix. step advances both the main looper and real time, and runs
 * any GramResUpdateService the app starts, since Robolectric does not start services on its own.
 */
package com.dorbevan.carrobot.sds;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;

import com.dorbevan.carrobot.asr.AIServerConnector;
import com.dorbevan.carrobot.event.ModeEvent;
import com.dorbevan.carrobot.sds.task.TaskTable;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.sds.uiaction.UIActionDispatcher;
import com.dorbevan.carrobot.sds.uiaction.UIActionListener;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.jetcast.CastManager;
import com.dorbevan.util.PrefHelper;
import com.quavador.aiserver.GramResUpdateService;
import com.quavador.aiserver.asr.AIAsrService;
import com.quavador.aiserver.asr.AsrEnginePool;
import com.quavador.aiserver.tts.AITtsService;
import com.quavador.aiserver.wakeup.AIWakeupService;
import com.quavador.common.Util;
import com.quavador.standin.HeardSpeech;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The voice dialog as the app runs it: SdsBrain with the dialog rules of res.zip, AIServerConnector's
 * wakeup and ASR clients, TTSManager, on the speech server's services and the engine stand-in. The
 * screen is a listener that records the UI actions the tasks dispatch.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceDialogTest {

	/**
	 * Each entry reads "viewType action output"; a LinkedBlockingQueue lets the listener add
	 * entries while await polls them without extra locking.
	 */
	private final BlockingQueue<String> screen = new LinkedBlockingQueue<>();
	/**
	 * Every entry await has polled, kept only for the failure message.
	 */
	private final List<String> seen = new ArrayList<>();
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		HeardSpeech.clear();
		// For each service, bindService with the action "com.quavador.aiserver." plus the class's
		// simple name and this component returns the binder of a service created here, so the
		// connector's binds reach real service code.
		for (Class<? extends Service> cls : List.of(AIWakeupService.class, AITtsService.class, AIAsrService.class)) {
			Service service = Robolectric.buildService(cls).create().get();
			ComponentName name = new ComponentName(app.getPackageName(), cls.getName());
			Intent intent = new Intent("com.quavador.aiserver." + cls.getSimpleName()).setComponent(name);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
		}
		// Every call on the proxy treats its first argument as a UIAction, records it, and returns
		// true.
		UIActionDispatcher.getInstance().setListener((UIActionListener) Proxy.newProxyInstance(
				UIActionListener.class.getClassLoader(), new Class<?>[]{UIActionListener.class}, (proxy, method, args) -> {
					UIAction a = (UIAction) args[0];
					screen.add(a.getViewType().getName() + " " + a.getViewAction().getName() + " " + a.getOutput());
					return true;
				}));
		CastManager.getInstance(app);
		AIServerConnector.getInstance().init(app);
		// The brain runs on its own thread, whose looper is passed to init.
		HandlerThread sds = new HandlerThread("SdsHadler-Thread");
		sds.start();
		SdsBrain.getInstance().init(app, sds.getLooper());
		// As at the app's start, the contact sync rebuilds the mixed recognizer's grammar first.
		EventBus.getDefault().post(new ModeEvent(2));
		// The file is named from the resource dir, "mix.", the account and the engine pool's
		// suffix; its existence marks the rebuilt grammar as written.
		File net = new File(Util.getResourceDir(app), "mix." + PrefHelper.getAccount(app) + AsrEnginePool.NET_BIN_SUFFIX);
		long end = System.currentTimeMillis() + 20000;
		// step is what starts GramResUpdateService here, so the file can only appear while this
		// loop keeps stepping.
		while (!net.exists() && System.currentTimeMillis() < end) {
			step();
		}
	}

	@Test
	public void wakeWordShowsListeningSpeaksThePromptAndBackClosesIt() throws Exception {
		// The wake word is set before it is spoken.
		SdsBrain.getInstance().sendSysInit("萝卜", "萝卜");
		HeardSpeech.say("萝卜");
		// await drops every entry it passes, so each later await sees only actions that came after
		// the previous match.
		await("DOMAIN_COMMON TIPS_MAINPAGE");
		await("DOMAIN_MIC TTS 有什么可以帮您的？");
		await("DOMAIN_MIC READY_FOR_SPEECH");
		HeardSpeech.say("返回");
		await("DOMAIN_MIC RECORDER_REC 返回");
		await("DOMAIN_COMMON EXIT");
	}

	@Test
	public void theTaskAfterSpeechRunsWhenTheSpeechIsComplete() throws Exception {
		// A single group holding a TTS task followed by a view task; the EXIT must come only after
		// the speech is done, which the assertion checks through hasPendingSpeech.
		SdsBrain.getInstance().injectTaskTable(TaskTable.createTable("{\"result\":{\"task_list\":[["
				+ "{\"name\":\"task_tts\",\"state\":\"on\",\"data\":{\"res\":\"TTS_COMMON\",\"output\":\"好的，马上出发\"}},"
				+ "{\"name\":\"task_view\",\"state\":\"on\",\"data\":{\"domain\":\"DOMAIN_COMMON\",\"action\":\"EXIT\"}}]]}}"));
		await("DOMAIN_MIC TTS 好的，马上出发");
		await("DOMAIN_COMMON EXIT");
		assertFalse("the view ran while the speech was still queued", TTSManager.getInstance().hasPendingSpeech());
	}

	@Test
	public void aTableAfterAnEmptyOneRunsWhenOnlySpeechWasRunning() throws Exception {
		SdsBrain.getInstance().injectTaskTable(TaskTable.createTable("{\"result\":{\"task_list\":[["
				+ "{\"name\":\"task_tts\",\"state\":\"on\",\"data\":{\"res\":\"TTS_COMMON\",\"output\":\"前方路口右转，然后沿着大路一直向前行驶三公里\"}}]]}}"));
		await("DOMAIN_MIC TTS 前方路口右转");
		// An empty table arrives while only the speech is running; the table after it must still
		// run its EXIT.
		SdsBrain.getInstance().injectTaskTable(TaskTable.createTable("{\"result\":{\"task_list\":[]}}"));
		SdsBrain.getInstance().injectTaskTable(TaskTable.createTable("{\"result\":{\"task_list\":[["
				+ "{\"name\":\"task_view\",\"state\":\"on\",\"data\":{\"domain\":\"DOMAIN_COMMON\",\"action\":\"EXIT\"}}]]}}"));
		await("DOMAIN_COMMON EXIT");
	}

	@After
	public void tearDown() {
		SdsBrain.getInstance().sendMessage(3, null);
		AIServerConnector.getInstance().release();
	}

	/** Runs the main looper and the clock for 10 ms, and the grammar updates the app asks for. */
	private void step() {
		try {
			// A real 10 ms sleep lets the background threads make progress, and idleFor then
			// advances the main looper's clock by the same 10 ms.
			Thread.sleep(10);
		} catch (InterruptedException e) {
			// Restores the interrupt flag instead of losing it.
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		Intent started;
		// getNextStartedService removes each started intent, so the loop drains them all; only
		// GramResUpdateService is run, with flags 0 and start id 1, and the other intents are
		// dropped.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (GramResUpdateService.class.getName().equals(started.getComponent().getClassName())) {
				Robolectric.buildService(GramResUpdateService.class, started).create().startCommand(0, 1);
			}
		}
	}

	/** Waits for the screen to show what (a prefix), running the main looper and the clock. */
	private void await(String what) throws InterruptedException {
		// Real time bounds the wait to 20 s; entries that don't match are polled and discarded, so
		// order matters between awaits.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			step();
			String shown;
			while ((shown = screen.poll()) != null) {
				seen.add(shown);
				if (shown.startsWith(what)) {
					return;
				}
			}
		}
		throw new AssertionError("no " + what + " on screen; seen " + seen);
	}
}
