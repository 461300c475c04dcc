package com.carrobot.hud;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the head-up display at the other end of the app's socket link (the HUD itself
 * cannot be had here). A TCP server on the loopback address, speaking the frames of
 * com.carrobot.android.socketconnect.socket.SocketClient, that answers the app's JSON requests as
 * its readers expect them and sends an OBD real-time line every second.
 *
 * Requests ({"msg":..}) and replies (type 1 frames), as MainActivity, SettingManager,
 * SetCarSpeedView, DelayPowerOffView and RomUpgradeView write and read them:
 * version: {"msg":"version","data":"HUDMINI_V18_2"} (UpgradeManager.parseVersion gives 18, 2);
 * macAddr: {"msg":"macAddr","data":"02:.."}; getbrightlevel: data = level 0..5;
 * setbrightlevel (data 0..5): {"data":"ok","value":level}, else "fail";
 * getatacct: data = "ATACCTnnnn\r\n"; setatacct (data "ATACCTnnnn"): "ok" or "fail";
 * getspeedfactor: data = "ratio fixed"; setspeedfactor (data "ratio fixed"): "ok" or "fail".
 * A request the HUD does not know gets data "unsupported".
 *
 * OBD lines (type 2 frames, read by HudSocketMessageListener into AIObdRealtimeData.fromMessage):
 * "$OBD-RT,battery V,rpm,speed km/h,throttle %,engine load %,coolant °C,fuel now L/100km,
 * average fuel L/100km,trip km,total km,trip fuel L,total fuel L,fault count", the fields in the
 * order ObdManager logs them, from a drive the HUD simulates (speed swinging around 60 km/h).
 *
 * With a fault (setFault, e.g. "power"), the count field gives the number of trouble codes and
 * each OBD line is followed by "$OBD-DTC,code,.." (type 3), the codes AIObdErrorData.parserErrType
 * reads (P0300 power, B1000 body, C0035 chassis, U0100 circuit); "$OBD-DTC" alone: no fault.
 * stop() closes the linked clients too, as a HUD switched off drops the link.
 *
 * Files (type 5 frame {"name","size"} and the raw bytes) are kept in the given folder and
 * answered with a type 6 frame {"name","result":"ok"}. A file that names a version in the form
 * UpgradeManager.parseVersion reads ("..._V19_0", in its name or its text, as config.txt) makes it
 * the version to install, and a config's "md5=.." the image's expected MD5; a firmware image
 * (".img") that matches it is installed: the HUD then reports the last version named so far, or the
 * one the image names itself, and restarts (the link drops and the app links again). An image
 * that does not match is refused (result "bad image").
 *
 * Run in-process with new HudStandIn(port, dir).start(), or alone with
 * java com.carrobot.hud.HudStandIn [port [dir]] (the org.json classes on the class path).
 */
public class HudStandIn {
	public static final int TYPE_JSON = 1;
	public static final int TYPE_OBD = 2;
	public static final int TYPE_OBD_DTC = 3;
	public static final int TYPE_FILE = 5;
	public static final int TYPE_FILE_ACK = 6;
	private static final int MAX_FRAME = 1 << 20;
	private static final Pattern VERSION = Pattern.compile("[A-Za-z0-9]+_V\\d+_\\d+");
	private static final Pattern MD5 = Pattern.compile("md5=([0-9a-fA-F]{32})");

	private final int port;
	private final File fileDir;
	private ServerSocket server;
	private volatile boolean running;

	private String version = "HUDMINI_V18_2";
	private String namedVersion;
	private String imageMd5;
	private volatile boolean installed;
	private final String macAddr;
	private int brightLevel = 3;
	private String atacct = "ATACCT0090";
	private String speedFactor = "1.0 0.0";
	private volatile String[] faultCodes = new String[0];
	private final java.util.Set<Socket> clients = java.util.Collections.synchronizedSet(new java.util.HashSet<Socket>());

	public HudStandIn(int port, File fileDir) {
		this.port = port;
		this.fileDir = fileDir;
		this.macAddr = macFrom("hud:" + port);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0])
				: Integer.getInteger("carrobot.hud.port", 7766);
		File dir = new File(args.length > 1 ? args[1] : System.getProperty("java.io.tmpdir") + "/hud-standin");
		HudStandIn hud = new HudStandIn(port, dir);
		hud.start();
		System.out.println("HUD stand-in on 127.0.0.1:" + hud.getPort() + ", files to " + dir);
		Thread.currentThread().join();
	}

	/** Binds 127.0.0.1:port (0 picks a free port, see getPort) and serves in the background. */
	public synchronized void start() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		running = true;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		}, "hud-standin");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public synchronized void stop() {
		running = false;
		try {
			server.close();
			synchronized (clients) {
				for (Socket s : clients) {
					s.close();
				}
			}
		} catch (IOException e) {
			System.err.println("HUD stand-in: " + e);
		}
	}

	/** The firmware version the HUD has installed, as "HUDMINI_V17_3". */
	public synchronized void setVersion(String version) {
		this.version = version;
	}

	/** The fault the car reports: power, body, chassis or circuit; anything else clears it. */
	public void setFault(String kind) {
		String code = kind.equals("power") ? "P0300" : kind.equals("body") ? "B1000"
				: kind.equals("chassis") ? "C0035" : kind.equals("circuit") ? "U0100" : null;
		faultCodes = code == null ? new String[0] : new String[] {code};
		System.out.println("HUD stand-in: OBD fault codes " + java.util.Arrays.toString(faultCodes));
	}

	private void acceptLoop() {
		while (running) {
			final Socket s;
			try {
				s = server.accept();
			} catch (IOException e) {
				return;
			}
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					serve(s);
				}
			}, "hud-client");
			t.setDaemon(true);
			t.start();
		}
	}

	private void serve(final Socket s) {
		clients.add(s);
		try {
			final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			Thread obd = new Thread(new Runnable() {
				@Override
				public void run() {
					sendObd(s, out);
				}
			}, "hud-obd");
			obd.setDaemon(true);
			obd.start();
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			while (running) {
				int type = in.readInt();
				int len = in.readInt();
				if (len < 0 || len > MAX_FRAME) {
					throw new IOException("bad frame length " + len);
				}
				byte[] payload = new byte[len];
				in.readFully(payload);
				String text = new String(payload, StandardCharsets.UTF_8);
				if (type == TYPE_FILE) {
					JSONObject header = new JSONObject(text);
					String result = receiveFile(in, header.getString("name"), header.getLong("size"));
					if ("ok".equals(result)) {
						result = accept(new File(fileDir, new File(header.getString("name")).getName()));
					}
					JSONObject ack = new JSONObject().put("name", header.getString("name")).put("result", result);
					write(out, TYPE_FILE_ACK, ack.toString());
					if (installed) {
						// the HUD restarts into the new firmware: the link drops and comes back
						installed = false;
						Thread.sleep(1000);
						s.close();
					}
				} else if (type == TYPE_JSON) {
					JSONObject request = new JSONObject(text);
					JSONObject reply = answer(request);
					if (request.optString("msg").startsWith("set")) {
						System.out.println("HUD stand-in: " + request + " -> " + reply);
					}
					write(out, TYPE_JSON, reply.toString());
				}
			}
		} catch (IOException | JSONException | InterruptedException e) {
			// the app closed the link or sent what the HUD cannot read: drop this client
		} finally {
			clients.remove(s);
			try {
				s.close();
			} catch (IOException e) {
				System.err.println("HUD stand-in: " + e);
			}
		}
	}

	synchronized JSONObject answer(JSONObject request) throws JSONException {
		String msg = request.optString("msg");
		JSONObject reply = new JSONObject().put("msg", msg);
		switch (msg) {
			case "version":
				return reply.put("data", version);
			case "macAddr":
				return reply.put("data", macAddr);
			case "getbrightlevel":
				return reply.put("data", brightLevel);
			case "setbrightlevel": {
				int level = request.optInt("data", -1);
				if (level < 0 || level > 5) {
					return reply.put("data", "fail");
				}
				brightLevel = level;
				return reply.put("data", "ok").put("value", level);
			}
			case "getatacct":
				return reply.put("data", atacct + "\r\n");
			case "setatacct": {
				String v = request.optString("data");
				if (!v.matches("ATACCT\\d{4}")) {
					return reply.put("data", "fail");
				}
				atacct = v;
				return reply.put("data", "ok");
			}
			case "getspeedfactor":
				return reply.put("data", speedFactor);
			case "setspeedfactor": {
				String[] parts = request.optString("data").trim().split(" ");
				try {
					if (parts.length != 2) {
						throw new NumberFormatException();
					}
					Float.parseFloat(parts[0]);
					Float.parseFloat(parts[1]);
				} catch (NumberFormatException e) {
					return reply.put("data", "fail");
				}
				speedFactor = parts[0] + " " + parts[1];
				return reply.put("data", "ok");
			}
			default:
				return reply.put("data", "unsupported");
		}
	}

	/**
	 * Takes the version a received file names and the image MD5 a config names ("md5=.."); a
	 * firmware image that matches it installs the last version named. "ok", or why it is refused.
	 */
	private synchronized String accept(File file) throws IOException {
		String text = file.length() <= MAX_FRAME ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1) : "";
		String named = versionIn(file.getName());
		if (named == null) {
			named = versionIn(text);
		}
		if (named != null) {
			namedVersion = named;
		}
		Matcher md5 = MD5.matcher(text);
		if (!file.getName().endsWith(".img") && md5.find()) {
			imageMd5 = md5.group(1).toLowerCase(Locale.US);
		}
		if (file.getName().endsWith(".img") && namedVersion != null) {
			String got = md5Of(file);
			if (imageMd5 != null && !imageMd5.equals(got)) {
				System.out.println("HUD stand-in: firmware " + file.getName() + " refused, MD5 " + got + " is not " + imageMd5);
				return "bad image";
			}
			version = namedVersion;
			installed = true;
			System.out.println("HUD stand-in: firmware " + file.getName() + " installed, version " + version);
		}
		return "ok";
	}

	private static String md5Of(File file) throws IOException {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : java.security.MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String versionIn(String text) {
		Matcher m = VERSION.matcher(text);
		return m.find() ? m.group() : null;
	}

	private String receiveFile(DataInputStream in, String name, long size) throws IOException {
		byte[] buf = new byte[64 * 1024];
		File target = new File(fileDir, new File(name).getName());
		OutputStream out = null;
		String result = "ok";
		if (!fileDir.isDirectory() && !fileDir.mkdirs()) {
			result = "cannot write " + fileDir;
		} else {
			out = new FileOutputStream(target);
		}
		try {
			long left = size;
			while (left > 0) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0) {
					throw new IOException("file cut short");
				}
				if (out != null) {
					out.write(buf, 0, n);
				}
				left -= n;
			}
		} finally {
			if (out != null) {
				out.close();
			}
		}
		return result;
	}

	/** One OBD line a second while the client is linked, from a simulated drive. */
	private void sendObd(Socket s, DataOutputStream out) {
		double tripKm = 0, tripFuel = 0;
		long t = 0;
		while (running && !s.isClosed()) {
			double speed = 60 + 30 * Math.sin(t / 30.0);
			double rpm = 800 + speed * 30;
			double fuelNow = 5.5 + speed / 40;
			tripKm += speed / 3600;
			tripFuel += fuelNow * (speed / 3600) / 100;
			String[] codes = faultCodes;
			String line = String.format(Locale.US, "$OBD-RT,%.1f,%d,%d,%d,%d,%d,%.1f,%.1f,%.2f,%.2f,%.3f,%.3f,%d",
					13.8, Math.round(rpm), Math.round(speed), Math.round(15 + speed / 4), Math.round(20 + speed / 3), 90,
					fuelNow, tripKm > 0 ? tripFuel / tripKm * 100 : 0, tripKm, 12000 + tripKm, tripFuel, 950 + tripFuel, codes.length);
			StringBuilder dtc = new StringBuilder("$OBD-DTC");
			for (String code : codes) {
				dtc.append(',').append(code);
			}
			try {
				write(out, TYPE_OBD, line);
				write(out, TYPE_OBD_DTC, dtc.toString());
				Thread.sleep(1000);
			} catch (IOException | InterruptedException e) {
				return;
			}
			t++;
		}
	}

	private static void write(DataOutputStream out, int type, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		synchronized (out) {
			out.writeInt(type);
			out.writeInt(b.length);
			out.write(b);
			out.flush();
		}
	}

	/** A locally administered MAC address made from the text. */
	private static String macFrom(String s) {
		int h = s.hashCode();
		return String.format(Locale.US, "02:%02x:%02x:%02x:%02x:%02x", (h >>> 24) & 0xff, (h >>> 16) & 0xff,
				(h >>> 8) & 0xff, h & 0xff, s.length() & 0xff);
	}
}
