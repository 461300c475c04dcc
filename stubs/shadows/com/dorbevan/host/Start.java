package com.dorbevan.host;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;

import com.carrobot.android.socketconnect.socket.SocketClient;
import com.carrobot.hud.HudStandIn;
import com.dorbevan.carrobot.bluetoothsync.le.BluetoothLeService;
import com.quavador.standin.HeardSpeech;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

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
 * user's lines from standard input (the README's Start section lists the commands).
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
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			in.mark(4096);
			String first = in.ready() ? in.readLine() : null;
			if (first != null && first.trim().equals("again")) {
				DeviceHost.restoreStorage(DEVICE_STORAGE);
				System.out.println("a later start: the app's storage as the last start left it");
				in.mark(4096);
				first = in.ready() ? in.readLine() : null;
			}
			ShadowLog.stream = speechSteps();
			DeviceMediaInfo.install();
			Backend.start();
			HudStandIn hud = new HudStandIn(SocketClient.DEFAULT_PORT, new File("target/hud"));
			hud.start();
			DeviceHost host = new DeviceHost(true);
			ProjectionReceiver projection = new ProjectionReceiver();
			projection.start();
			host.bindLocally(BluetoothLeService.class);
			RemoteControl remote = new RemoteControl();
			remote.switchOn();
			if (first != null && first.trim().startsWith("track ")) {
				host.track(first.trim().substring(6).trim());
			} else if (first != null) {
				in.reset();
			}
			WeChatStandIn wechat = new WeChatStandIn(host);
			host.launch();
			host.waitFor(3000);
			show(host);
			host.screenshot("target/start.png");
			System.out.println("screen saved to target/start.png");
			String line;
			int castFrames = 0;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				String arg = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1).trim();
				if (line.startsWith("tap ")) {
					System.out.println(host.tap(arg) ? "tapped " + arg : "no view " + arg + " on screen");
				} else if (line.startsWith("type ") && arg.indexOf(' ') > 0) {
					String id = arg.substring(0, arg.indexOf(' '));
					System.out.println(host.type(id, arg.substring(id.length() + 1)) ? "typed into " + id : "no field " + id + " on screen");
				} else if (line.startsWith("open ")) {
					host.open(arg);
				} else if (line.equals("back")) {
					host.back();
				} else if (line.startsWith("wait ")) {
					host.waitFor(Long.parseLong(arg));
				} else if (line.startsWith("shot hud ")) {
					String file = arg.substring("hud ".length()).trim();
					System.out.println(projection.save(file) ? "cast frame saved to " + file : "no cast frame yet");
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
				} else if (line.equals("phone off") || line.equals("phone on")) {
					host.phone.link(arg.equals("on"));
				} else if (line.startsWith("contact ") && arg.contains(" ")) {
					host.phone.addContact(arg.substring(0, arg.lastIndexOf(' ')).trim(), arg.substring(arg.lastIndexOf(' ') + 1));
				} else if (line.equals("hud off")) {
					hud.stop();
				} else if (line.equals("hud on")) {
					hud.start();
				} else if (line.startsWith("obd error ")) {
					hud.setFault(line.substring("obd error ".length()).trim());
				} else if (line.equals("obd clear")) {
					hud.setFault("none");
				} else if (line.equals("screen off")) {
					host.setScreenOn(false);
				} else if (line.equals("screen on")) {
					host.setScreenOn(true);
				} else if (line.startsWith("remote battery ")) {
					String level = line.substring("remote battery ".length()).trim();
					System.out.println(remote.battery(Integer.parseInt(level)) ? "remote: battery " + level + "%" : "remote: not linked");
					host.waitFor(500);
				} else if (line.equals("remote off") || line.equals("remote on")) {
					remote.link(arg.equals("on"));
					host.waitFor(1000);
				} else if (line.startsWith("key ")) {
					System.out.println(remote.press(arg) ? "remote: key " + arg : "remote: not linked");
					host.waitFor(500);
				} else if (line.equals("net wifi")) {
					host.wifi();
					System.out.println("network wifi");
				} else if (line.startsWith("push ")) {
					System.out.println("host: pushed " + arg + " to " + Devices.pushPlace(arg) + " device(s)");
					RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.baidu.android.pushservice.action.notification.ARRIVED")
							.setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("title", "位置").putExtra("description", arg));
					host.waitFor(1000);
				} else if (line.startsWith("notice ")) {
					System.out.println("host: notice sent to " + Devices.pushNotice(arg) + " device(s)");
					RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.baidu.android.pushservice.action.notification.ARRIVED")
							.setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("title", "通知").putExtra("description", arg));
					host.waitFor(1000);
				} else if (line.equals("keepalive")) {
					RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE")
							.setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("message_string", Devices.keepAliveMessage()));
					host.waitFor(1000);
				} else if (line.startsWith("battery ")) {
					String[] b = arg.split("\\s+");
					System.out.println("host: battery " + b[0] + "%" + (b.length > 1 ? " charging" : ""));
					host.battery(Integer.parseInt(b[0]), b.length > 1);
				} else if (line.equals("dock")) {
					// The dock event is sent here as a plain broadcast, while on Android the
					// system sends it as a sticky broadcast, so a receiver registered later still
					// gets the last dock state there but not here.
					RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT)
							.putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR));
					host.waitFor(1000);
				} else if (line.startsWith("service die ")) {
					System.out.println(host.killService(line.substring("service die ".length()).trim()) ? "host: the service's process ended" : "host: no such service runs");
				} else if (line.equals("shutdown")) {
					// On Android only the system may send the shutdown broadcast; here the host
					// sends it into the app so that the app's shutdown handling can be exercised.
					RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
					host.waitFor(500);
				} else if (line.equals("home")) {
					host.home();
					for (int i = 0; i < 13 && host.foregroundServices().isEmpty(); i++) {
						host.waitFor(1000);
					}
					System.out.println("host: home screen in front; foreground services: " + host.foregroundServices());
				} else if (line.equals("app")) {
					host.returnToApp();
					for (int i = 0; i < 13 && !host.foregroundServices().isEmpty(); i++) {
						host.waitFor(1000);
					}
					System.out.println("host: the app in front; foreground services: " + host.foregroundServices());
				} else if (line.equals("release")) {
					System.out.println("host: the update server released " + UpdatePackage.release() + " new version(s)");
				} else if (line.startsWith("devopt ")) {
					String[] option = arg.split("\\s+");
					android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
							.edit().putBoolean(option[0], option.length > 1 && option[1].equals("on")).commit();
					System.out.println("developer option " + option[0] + " " + (option.length > 1 ? option[1] : "off"));
				} else if (line.equals("location off") || line.equals("location on")) {
					host.setLocationOn(arg.equals("on"));
					System.out.println("host: location " + arg);
				} else if (line.startsWith("position ") && arg.contains(",")) {
					host.setPosition(arg);
					System.out.println("host: the device is at " + arg);
				} else if (line.startsWith("install ")) {
					host.install(arg);
					System.out.println("host: " + arg + " installed");
				} else if (line.equals("headset unplug")) {
					// The system's broadcast when audio is about to leave the headset for the speaker.
					host.foreground().getApplicationContext().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
					host.waitFor(2000);
				} else if (line.startsWith("wechat ") && arg.indexOf(':') > 0) {
					wechat.post(arg.substring(0, arg.indexOf(':')).trim(), arg.substring(arg.indexOf(':') + 1).trim());
				} else if (line.equals("quit")) {
					break;
				} else if (!line.isEmpty()) {
					System.out.println("commands: see the README's Start section");
					continue;
				} else {
					continue;
				}
				show(host);
				if (projection.frames() != castFrames) {
					castFrames = projection.frames();
					System.out.println("cast: " + castFrames + " frames received, the last " + projection.lastFrameSize() + " JPEG");
				}
			}
			// The device keeps the app's storage for a later start (`again`).
			DeviceHost.saveStorage(DEVICE_STORAGE);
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
					if (text.matches("^./(AIEngineStandIn|SdsBrain|TaskExecutor|TTSManager|[A-Za-z]*[Ww]akeup[A-Za-z]*|AIServerConnector|ResourceManager|Call(Manager|FSM|EventManager)|Traffic(Manager|Query)|TalkingData|host)\\b.*")) {
						out.println("  " + text);
					}
				}
			}, true, StandardCharsets.UTF_8);
		}

		private static void show(DeviceHost host) {
			Activity a = host.foreground();
			System.out.println("foreground: " + (a == null ? "none" : a.getClass().getName()));
			System.out.println("on screen: " + host.visibleTexts());
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
		}

		private static int toasts;
		/** Where the device's app storage waits between starts. */
		private static final File DEVICE_STORAGE = new File("target/device");
	}
}
