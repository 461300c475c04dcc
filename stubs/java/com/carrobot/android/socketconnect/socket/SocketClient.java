package com.carrobot.android.socketconnect.socket;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.carrobot.android.socketconnect.listener.FileTransferListener;
import com.carrobot.android.socketconnect.listener.SocketCallback;
import com.carrobot.android.socketconnect.listener.SocketConnectListener;
import com.carrobot.android.socketconnect.listener.SocketMessageListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the HUD socket library's client (com.carrobot.android.socketconnect), with the calls
 * of MainActivity, SettingManager, the settings views, RomUpgradeView and UpgradeManager. It is a
 * working TCP client: connect() links to the HUD at the host and port of the system properties
 * carrobot.hud.host (default 127.0.0.1) and carrobot.hud.port (default 7766), and keeps the link,
 * trying again every 5 s while it is down, until close(). All listener and callback calls come on
 * the main thread.
 *
 * Frames on the link, both ways: int type, int length, then that many bytes. Type 1 is a JSON text
 * message (the app's requests and the HUD's replies), 2 and 3 are OBD lines from the HUD. A file
 * goes as a type 5 frame holding {"name","size"} followed by its size in raw bytes; the HUD
 * answers each file with a type 6 frame {"name","result":"ok"|reason}.
 * com.carrobot.hud.HudStandIn is the HUD side of this link.
 */
public class SocketClient {
	private static final String TAG = "SocketClient";
	public static final String HOST_PROPERTY = "carrobot.hud.host";
	public static final String PORT_PROPERTY = "carrobot.hud.port";
	public static final int DEFAULT_PORT = 7766;
	public static final int TYPE_JSON = 1;
	public static final int TYPE_FILE = 5;
	public static final int TYPE_FILE_ACK = 6;
	private static final String CONN_WAY = "tcp";
	private static final int RETRY_MS = 5000;
	private static final int CONNECT_TIMEOUT_MS = 3000;
	private static final int ACK_TIMEOUT_S = 60;
	private static final int MAX_FRAME = 1 << 20;

	private static final SocketClient instance = new SocketClient();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService sender = Executors.newSingleThreadExecutor();
	private final Object writeLock = new Object();
	private final BlockingQueue<String> acks = new LinkedBlockingQueue<>();

	private SocketConnectListener connectListener;
	private SocketMessageListener messageListener;
	private final List<SocketConnectListener> connectListeners = new CopyOnWriteArrayList<>();
	private final List<SocketMessageListener> messageListeners = new CopyOnWriteArrayList<>();
	private FileTransferListener fileTransferListener;

	private Context context;
	private volatile Socket socket;
	private DataOutputStream out;
	private volatile boolean running;
	private volatile boolean transferring;
	private Thread linkThread;

	public static SocketClient getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
	}

	public void setConnectListener(SocketConnectListener listener) {
		connectListener = listener;
	}

	public void addConnectListener(SocketConnectListener listener) {
		if (!connectListeners.contains(listener)) {
			connectListeners.add(listener);
		}
	}

	public void removeConnectListener(SocketConnectListener listener) {
		connectListeners.remove(listener);
	}

	public void setMessageListener(SocketMessageListener listener) {
		messageListener = listener;
	}

	public void addMessageListener(SocketMessageListener listener) {
		if (!messageListeners.contains(listener)) {
			messageListeners.add(listener);
		}
	}

	public void removeMessageListener(SocketMessageListener listener) {
		messageListeners.remove(listener);
	}

	/** SettingManager's names for addMessageListener and removeMessageListener. */
	public void addListener(SocketMessageListener listener) {
		addMessageListener(listener);
	}

	public void removeListener(SocketMessageListener listener) {
		removeMessageListener(listener);
	}

	public void setFileTransferListener(FileTransferListener listener) {
		fileTransferListener = listener;
	}

	public synchronized void connect() {
		if (running) {
			return;
		}
		running = true;
		linkThread = new Thread(new Runnable() {
			@Override
			public void run() {
				runLink();
			}
		}, "hud-link");
		linkThread.setDaemon(true);
		linkThread.start();
	}

	public synchronized void close() {
		running = false;
		Socket s = socket;
		socket = null;
		closeQuietly(s);
		if (linkThread != null) {
			linkThread.interrupt();
			linkThread = null;
		}
	}

	public boolean isConnected() {
		Socket s = socket;
		return s != null && s.isConnected() && !s.isClosed();
	}

	public boolean isTransferring() {
		return transferring;
	}

	public void send(final String message, final SocketCallback callback) {
		sender.execute(new Runnable() {
			@Override
			public void run() {
				String failure = null;
				try {
					writeFrame(TYPE_JSON, message.getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					failure = "disconnect";
					Log.w(TAG, "send failed: " + e);
				}
				final String reason = failure;
				if (callback != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (reason == null) {
								callback.onSuccess(message);
							} else {
								callback.onFailure(reason);
							}
						}
					});
				}
			}
		});
	}

	public void sendMessage(String message, SocketCallback callback) {
		send(message, callback);
	}

	public void requestDataByJson(String json, SocketCallback callback) {
		send(json, callback);
	}

	/**
	 * Sends the files in order on a thread of its own, reporting to the FileTransferListener.
	 * False when there is no link or a transfer is already running; a missing file throws before
	 * anything is sent.
	 */
	public boolean sendFiles(List<String> paths) throws FileNotFoundException {
		final List<File> files = new ArrayList<>();
		for (String path : paths) {
			File f = new File(path);
			if (!f.isFile()) {
				throw new FileNotFoundException(path);
			}
			files.add(f);
		}
		synchronized (this) {
			if (!isConnected() || transferring) {
				return false;
			}
			transferring = true;
		}
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					transferFiles(files);
				} finally {
					transferring = false;
				}
			}
		}, "hud-files");
		t.setDaemon(true);
		t.start();
		return true;
	}

	private void transferFiles(List<File> files) {
		acks.clear();
		for (final File file : files) {
			final String path = file.getAbsolutePath();
			String result;
			try {
				writeFile(file);
				result = acks.poll(ACK_TIMEOUT_S, TimeUnit.SECONDS);
				if (result == null) {
					result = "timeout";
				}
			} catch (LocalReadException e) {
				postFileEvent(EVENT_LIST_ERROR, path, e.getMessage());
				return;
			} catch (IOException e) {
				result = "disconnect";
			} catch (InterruptedException e) {
				result = "interrupted";
			}
			if (!"ok".equals(result)) {
				postFileEvent(EVENT_FILE_FAIL, path, result);
				postFileEvent(EVENT_LIST_FAIL, path, result);
				return;
			}
			postFileEvent(EVENT_FILE_OK, path, null);
		}
		postFileEvent(EVENT_LIST_OK, null, null);
	}

	private static class LocalReadException extends IOException {
		LocalReadException(String message) {
			super(message);
		}
	}

	private void writeFile(File file) throws IOException {
		JSONObject header = new JSONObject();
		try {
			header.put("name", file.getName());
			header.put("size", file.length());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		byte[] head = header.toString().getBytes(StandardCharsets.UTF_8);
		InputStream in;
		try {
			in = new FileInputStream(file);
		} catch (IOException e) {
			throw new LocalReadException(file + ": " + e.getMessage());
		}
		try {
			synchronized (writeLock) {
				DataOutputStream o = requireOut();
				o.writeInt(TYPE_FILE);
				o.writeInt(head.length);
				o.write(head);
				byte[] buf = new byte[64 * 1024];
				long left = file.length();
				long sinceProgress = 0;
				while (left > 0) {
					int n;
					try {
						n = in.read(buf, 0, (int) Math.min(buf.length, left));
					} catch (IOException e) {
						throw new LocalReadException(file + ": " + e.getMessage());
					}
					if (n < 0) {
						throw new LocalReadException(file + ": shorter than its size");
					}
					o.write(buf, 0, n);
					left -= n;
					sinceProgress += n;
					if (sinceProgress >= 1024 * 1024) {
						sinceProgress = 0;
						postFileEvent(EVENT_PROGRESS, file.getAbsolutePath(), null);
					}
				}
				o.flush();
			}
		} finally {
			in.close();
		}
	}

	private static final int EVENT_FILE_OK = 0, EVENT_FILE_FAIL = 1, EVENT_LIST_OK = 2, EVENT_LIST_FAIL = 3,
			EVENT_LIST_ERROR = 4, EVENT_PROGRESS = 5;

	private void postFileEvent(final int event, final String path, final String detail) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				FileTransferListener l = fileTransferListener;
				if (l == null) {
					return;
				}
				switch (event) {
					case EVENT_FILE_OK: l.onFileTransferSucess(path); break;
					case EVENT_FILE_FAIL: l.onFileTransferFail(path, detail); break;
					case EVENT_LIST_OK: l.onFileListTransferSucess(); break;
					case EVENT_LIST_FAIL: l.onFileListTransferFail(); break;
					case EVENT_LIST_ERROR: l.onFileListTransferError(detail); break;
					default: l.onFileTransferProgress(path); break;
				}
			}
		});
	}

	private DataOutputStream requireOut() throws IOException {
		if (!isConnected() || out == null) {
			throw new IOException("not connected");
		}
		return out;
	}

	private void writeFrame(int type, byte[] payload) throws IOException {
		synchronized (writeLock) {
			DataOutputStream o = requireOut();
			o.writeInt(type);
			o.writeInt(payload.length);
			o.write(payload);
			o.flush();
		}
	}

	private void runLink() {
		while (running) {
			String host = System.getProperty(HOST_PROPERTY, "127.0.0.1");
			int port = Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
			postConnectEvent(0, host + ":" + port);
			Socket s = new Socket();
			try {
				s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
				synchronized (writeLock) {
					out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
					socket = s;
				}
			} catch (IOException e) {
				closeQuietly(s);
				postConnectEvent(2, host + ":" + port + " " + e.getMessage());
				pause();
				continue;
			}
			if (!running) {
				closeQuietly(s);
				break;
			}
			Log.i(TAG, "connected to " + host + ":" + port);
			postConnectEvent(1, CONN_WAY);
			readFrames(s);
			synchronized (writeLock) {
				if (socket == s) {
					socket = null;
				}
				out = null;
			}
			closeQuietly(s);
			acks.offer("disconnect");
			if (running) {
				postConnectEvent(3, CONN_WAY);
				pause();
			}
		}
	}

	private void readFrames(Socket s) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			while (running) {
				final int type = in.readInt();
				int len = in.readInt();
				if (len < 0 || len > MAX_FRAME) {
					throw new IOException("bad frame length " + len);
				}
				byte[] payload = new byte[len];
				in.readFully(payload);
				final String text = new String(payload, StandardCharsets.UTF_8);
				if (type == TYPE_FILE_ACK) {
					acks.offer(new JSONObject(text).optString("result", "fail"));
					continue;
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (messageListener != null) {
							messageListener.onMessageReceived(type, text);
						}
						for (SocketMessageListener l : messageListeners) {
							if (l != messageListener) {
								l.onMessageReceived(type, text);
							}
						}
					}
				});
			}
		} catch (IOException | JSONException e) {
			if (running) {
				Log.w(TAG, "link lost: " + e);
			}
		}
	}

	/** 0: address found, 1: connected, 2: connect failed, 3: link lost. */
	private void postConnectEvent(final int event, final String info) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				List<SocketConnectListener> all = new ArrayList<>();
				if (connectListener != null) {
					all.add(connectListener);
				}
				for (SocketConnectListener l : connectListeners) {
					if (!all.contains(l)) {
						all.add(l);
					}
				}
				for (SocketConnectListener l : all) {
					switch (event) {
						case 0: l.onSocketUdpInfo(info); break;
						case 1: l.onSocketConnectSucess(info); break;
						case 2: l.onSocketConnectFail(info); break;
						default: l.onSocketConnectLost(info); break;
					}
				}
			}
		});
	}

	private void pause() {
		try {
			Thread.sleep(RETRY_MS);
		} catch (InterruptedException e) {
			// close() interrupts the wait; the loop then sees running == false
		}
	}

	private static void closeQuietly(Socket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				Log.w(TAG, "close: " + e);
			}
		}
	}
}
