package com.dorbevan.host;

import android.app.Activity;

import com.carrobot.android.socketconnect.socket.SocketClient;
import com.carrobot.hud.HudStandIn;
import com.quavador.standin.HeardSpeech;
import com.ximalaya.ting.android.opensdk.player.WavMediaInfo;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The start: the app as a user starts it on a device, with Robolectric as the host. It launches the
 * LAUNCHER activity, allows each permission request, lets the clock run until the screen settles,
 * prints the foreground activity and the texts on screen, saves target/start.png, then takes the
 * user's lines from standard input: tap ID, back, wait MS, shot FILE, say TEXT, net off|on, ring NUMBER,
 * hangup, contact NAME NUMBER, quit.
 */
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Session.class);
		for (Failure f : result.getFailures()) {
			System.out.println("start failed: " + f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Session {

		@Test
		public void run() throws Exception {
			ShadowLog.stream = speechSteps();
			WavMediaInfo.install();
			Backend.start();
			new HudStandIn(SocketClient.DEFAULT_PORT, new File("target/hud")).start();
			DeviceHost host = new DeviceHost(true);
			host.launch();
			host.waitFor(3000);
			show(host);
			host.screenshot("target/start.png");
			System.out.println("screen saved to target/start.png");
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				String arg = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1).trim();
				if (line.startsWith("tap ")) {
					System.out.println(host.tap(arg) ? "tapped " + arg : "no view " + arg + " on screen");
				} else if (line.equals("back")) {
					host.back();
				} else if (line.startsWith("wait ")) {
					host.waitFor(Long.parseLong(arg));
				} else if (line.startsWith("shot ")) {
					host.screenshot(arg);
					System.out.println("screen saved to " + arg);
				} else if (line.startsWith("say ")) {
					HeardSpeech.say(arg);
					host.waitFor(2000 + 300L * arg.length());
				} else if (line.equals("backend off")) {
					Backend.stop();
				} else if (line.equals("backend on")) {
					Backend.start();
				} else if (line.equals("net off") || line.equals("net on")) {
					host.network(arg.equals("on"));
					System.out.println("network " + arg);
				} else if (line.startsWith("ring ")) {
					host.phone.ring(arg);
				} else if (line.equals("hangup")) {
					host.phone.hangUp();
				} else if (line.startsWith("contact ") && arg.contains(" ")) {
					host.phone.addContact(arg.substring(0, arg.lastIndexOf(' ')).trim(), arg.substring(arg.lastIndexOf(' ') + 1));
				} else if (line.equals("quit")) {
					break;
				} else if (!line.isEmpty()) {
					System.out.println("commands: tap ID | back | wait MS | shot FILE | say TEXT | net off|on | backend off|on | ring NUMBER | hangup | contact NAME NUMBER | quit");
					continue;
				} else {
					continue;
				}
				show(host);
			}
		}

		/** The log lines of the speech loop: the engine stand-in's steps, the dialog and its tasks. */
		private static PrintStream speechSteps() {
			final PrintStream out = System.out;
			return new PrintStream(new OutputStream() {
				private final StringBuilder line = new StringBuilder();

				@Override
				public synchronized void write(int b) {
					if (b != '\n') {
						line.append((char) (b & 0xff));
						return;
					}
					String text = new String(line.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
					line.setLength(0);
					if (text.matches("^./(AIEngineStandIn|SdsBrain|TaskExecutor|TTSManager|[A-Za-z]*[Ww]akeup[A-Za-z]*|AIServerConnector|ResourceManager|Call(Manager|FSM|EventManager)|Traffic(Manager|Query)|host)\\b.*")) {
						out.println("  " + text);
					}
				}
			}, true, StandardCharsets.UTF_8);
		}

		private static void show(DeviceHost host) {
			Activity a = host.foreground();
			System.out.println("foreground: " + (a == null ? "none" : a.getClass().getName()));
			System.out.println("on screen: " + host.visibleTexts());
		}
	}
}
