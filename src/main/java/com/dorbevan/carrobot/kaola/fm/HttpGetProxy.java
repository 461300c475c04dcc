package com.dorbevan.carrobot.kaola.fm;

import android.text.TextUtils;
import android.util.Log;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.event.EmptyEvent;

import de.greenrobot.event.EventBus;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpGetProxy {
	private int port;
	private String host;
	private String remoteUrl;
	/**
	 * Shared by all tasks and used only to read the player's request bytes, which are then
	 * discarded.
	 */
	private static byte[] buffer = new byte[1024];
	private ServerSocket serverSocket = null;
	private static HttpGetProxy instance = null;
	private Thread listenerThread;
	private Socket clientSocket = null;
	/**
	 * One worker thread, so tasks run one after another: a new connection waits until the previous
	 * stream has finished.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(1
			);
	/**
	 * Read by every AudioTask: true makes tasks serve the cached file, false makes them fetch the
	 * remote URL and write it to the cache.
	 */
	private boolean cacheDisabled = true;
	/**
	 * Static, so the count of accepted connections continues across proxy instances.
	 */
	private static int audioCount = 0;

	private HttpGetProxy(int port) {
		this.port = port;
		try {
			// Backlog of 1, bound to the loopback address; if binding fails, serverSocket stays
			// null and no listener thread is started.
			serverSocket = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
			serverSocket.setReuseAddress(true);
			// Start running the thread
			startListening();
		} catch (UnknownHostException e) {
			Log.e("HttpGetProxy", "HttpGetProxy start error:", e);
		} catch (IOException e) {
			Log.e("HttpGetProxy", "HttpGetProxy start error:", e);
		}
	}

	public static synchronized HttpGetProxy getInstance() {
		if (instance == null) {
			instance = new HttpGetProxy(9091);
		}
		return instance;
	}

	/**
	 * Start listening the localhost:port
	 */
	private void startListening() {
		
		
		listenerThread = new Thread() {
			public void run() {
				// The cache is trimmed each time a listener thread starts, before it accepts any
				// connection.
				MusicFileFactory.clearCache();
				while (!Thread.interrupted()) {
					try {
						clientSocket = serverSocket.accept();
						// remoteUrl and the current file id are read at accept time, so toProxyUrl
						// and MusicFileFactory.isCached must run before the player connects.
						AudioTask audioTask = new AudioTask(clientSocket, remoteUrl, MusicFileFactory.getCurrentFile());
						executor.submit(audioTask);
						// Post-increment: connections 1 to 100 see 0 to 99, so the cache is
						// cleared on the 101st connection and the count restarts at 0.
						if (audioCount++ >= 100) {
							AILog.e("HttpGetProxy",
									"listenAudioCount MusicFileFactory.clearMusicFile():"
											+ audioCount);
							MusicFileFactory.clearCache();
							audioCount = 0;
						}
					} catch (SocketException e) {
						// Closing serverSocket, as release does, makes accept throw "Socket is
						// closed", which ends the loop; any other error only logs and accepts
						// again.
						if (e.getMessage().matches(".*Socket is closed.*")) {
							Log.e("HttpGetProxy", "stop proxy", e);
							break;
						} else {
							Log.e("HttpGetProxy",
									"SocketException run() throw interrupt", e);
						}
					} catch (IOException e) {
						Log.e("HttpGetProxy",
								"IOException run() throw interrupt", e);
					} catch (Exception e) {
						Log.e("HttpGetProxy",
								"Exception run() throw interrupt", e);
					}
				}
				release();
			}
		};
		listenerThread.start();
	}

	public void disableCache() {
		cacheDisabled = true;
	}

	/**
	 * remote url --> local proxy host
	 */
	public String toProxyUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
		Log.i("HttpGetProxy", "ramote url is:" + this.remoteUrl);
		String localUrl = remoteUrl;
		URI uri = URI.create(remoteUrl);
		host = uri.getHost();
		if (!TextUtils.isEmpty(host)) {
			if (uri.getPort() != -1) {
				localUrl = remoteUrl.replace(host + ":" + uri.getPort(),
						"127.0.0.1:" + port);
				Log.d("HttpGetProxy", "Get remote URL(), result:" + localUrl);
			} else {
				localUrl = remoteUrl.replace(host, "127.0.0.1:" + port);
				Log.d("HttpGetProxy", "Get LocalURL(), result:" + localUrl);
			}
		}
		return localUrl;
	}

	/**
	 * Clears the singleton and closes the server socket, then calls getInstance after a one-second
	 * pause, which binds a new proxy to port 9091.
	 */
	public synchronized void release() {
		try {
			Log.i("HttpGetProxy", "HttpGetProxy is release");
			instance = null;
			serverSocket.close();
			Thread.sleep(1000);
		} catch (Exception e) {
			Log.e("HttpGetProxy", "release() throw interrupt", e);
		}
		getInstance();
	}

	private class AudioTask extends NamedRunnable {
		private String remoteUrl;
		private String audioId;
		private FileOutputStream cacheFile;
		private InputStream localInput;
		private InputStream remoteStream;
		private OutputStream localOutput;
		private HttpClient httpClient;
		/**
		 * Per-task copy buffer, separate from the static request buffer.
		 */
		byte[] buffer = new byte[1024];
		private Socket socket = null;

		public AudioTask(Socket socket, String remoteUrl, String audioId) {
			super(remoteUrl);
			this.remoteUrl = remoteUrl;
			this.socket = socket;
			this.audioId = audioId;
		}

		public void run() {
			try {
				Log.d("HttpGetProxy", "**........Init MediaPlayer Socket I/O........**");
				// "Read" request from browser
				localInput = socket.getInputStream();

				// "Write" request from browser
				localOutput = socket.getOutputStream();

				// Write to file if needed
				if (!cacheDisabled) {
					// The request is read once and not parsed, so the response is always the whole
					// stream from its beginning.
					int contentLen = localInput.read(HttpGetProxy.buffer);
					if (contentLen != -1) {
						Log.i("HttpGetProxy", "Get remote request from MediaPlayer,content length:"
								+ contentLen + ", audio id:" + audioId + ". RemoteUrl:" + remoteUrl);
					}
					// split breaks on every '?', so parts[1] is the text between the first and any
					// second '?'.
					String[] parts = remoteUrl.split("\\?");
					Log.i("HttpGetProxy", "SyncCheck(), param:" + parts[0]);
					if (parts.length > 1) {
						Log.i("HttpGetProxy", "  other part  " + parts[1]);
					}
					httpClient = new DefaultHttpClient();
					int timeoutConnection = 20000;
					int timeoutSocket = 20000;
					// Connection and read timeouts of 20,000 ms, set through Apache HttpClient's
					// parameter names.
					httpClient.getParams().setParameter("http.connection.timeout", timeoutConnection);
					httpClient.getParams().setParameter("http.socket.timeout", timeoutSocket);
					if (parts.length > 1) {
						remoteStream = fetchRemote(parts[0], parts[1]);
					} else {
						remoteStream = fetchRemote(parts[0], null);
					}
					// createCacheFile returns null when the file cannot be created; the data is
					// then streamed but not saved, as the check in the copy loop allows.
					cacheFile = MusicFileFactory.createCacheFile(audioId);
				} else {
					int contentLen = localInput.read(HttpGetProxy.buffer);
					if (contentLen != -1) {
						Log.i("HttpGetProxy", "Get local request from MediaPlayer, audio id:" + audioId);
					}
				
					// Get file stream from cached
					remoteStream = MusicFileFactory.openCacheFile(audioId);
				}
				// Reached on a cache miss or a failed remote fetch; finish(true) deletes the file
				// for audioId.
				if (remoteStream == null) {
					finish(true);
					Log.e("HttpGetProxy", ".......... RemoteStream is null! Net error if get from remote!..........");
					return;
				}
				Log.d("HttpGetProxy", "..........Begin: send data to MediaPlayer..........");
				int count = -1;
				// Flushing after each chunk of at most 1024 bytes sends data to the player as soon
				// as it arrives.
				while ((count = remoteStream.read(buffer)) != -1) {
					localOutput.write(buffer, 0, count);
					localOutput.flush();
					// Write to file if needed
					if (!cacheDisabled && cacheFile != null) {
						cacheFile.write(buffer, 0, count);
					}
				}
				finish(false);
				Log.d("HttpGetProxy",
						"**........End: send file " + audioId
								+ " to MediaPlayer and write to file if it's from remote over successfully!........**\n\n");
				if (!cacheDisabled) {
					// markCached records MusicFileFactory's current file id, which can differ from
					// this task's audioId if isCached was called for another file in the meantime.
					MusicFileFactory.markCached();
				}
				return;
			} catch (SocketException e) {
				// A reset connection posts an EmptyEvent and returns; every other socket error
				// falls through to finish(true) below.
				if (e.getMessage().matches(".*ECONNRESET.*")) {
					Log.d("HttpGetProxy", "**........Fail to save and play without save........**");
					finish(true);
					
					EventBus.getDefault().post(new EmptyEvent());
					
					AILog.e("HttpGetProxy", "AudioTask error: ECONNRESET", e);
					return;
				}
				if (e.getMessage().matches(".*Socket is closed.*")) {
					AILog.e("HttpGetProxy", "AudioTask error: Socket is closed", e);
				} else {
					AILog.e("HttpGetProxy",
							"AudioTask throw interrupt,SocketException Message:" + e.getMessage() ,e);
				}
			} catch (SocketTimeoutException e) {
				AILog.e("HttpGetProxy", "AudioTask run() throw SocketTimeoutException:", e);
			} catch (Exception e) {
				AILog.e("HttpGetProxy", "AudioTask run() throw interrupt_", e);
			}
			finish(true);
		}

		/**
		 * Closes the cache file and HTTP client only when caching is enabled, then the player's
		 * streams, the socket and the source stream. The finally block runs even if a close fails:
		 * on error it deletes the audioId file (even a cached file that was being served), and on
		 * success it deletes the file only if it is empty.
		 */
		private void finish(boolean bError) {
			try {
				if (!cacheDisabled) {
					if (cacheFile != null) {
						cacheFile.close();
					}
					if (httpClient != null) {
						httpClient.getConnectionManager().shutdown();
					}
					Log.d("HttpGetProxy", "..........File " + audioId + " closed normally!........");
				}

				if (localInput != null) {
					localInput.close();
				}
				if (localOutput != null) {
					localOutput.close();
				}

				if (socket != null) {
					socket.close();
				}
				if (remoteStream != null) {
					remoteStream.close();
					remoteStream = null;
				}
			} catch (Exception e) {
				Log.e("HttpGetProxy", "-clearProxy--error close---", e);
			} finally {
				if (bError) {
					MusicFileFactory.deleteWeakFile(audioId);
				} else {
					MusicFileFactory.deleteIfEmpty(audioId);
				}
			}
		}

		/**
		 * Uses the httpClient that run creates beforehand. Returns the response body only for
		 * status 200, and null for any other status or exception.
		 */
		@SuppressWarnings("deprecation")
		public InputStream fetchRemote(String url, String parameters) {
			InputStream httpResponseStream = null;
			try {
				URL mURL = new URL(url);
				// The URL's own port is kept; -1 (none given) means the scheme's default port. The
				// original query is reattached.
				URI uri = URIUtils.createURI(mURL.getProtocol(),
						mURL.getHost(), mURL.getPort(), mURL.getPath(), parameters, null);
				HttpGet httpGet = new HttpGet(uri);
				httpGet.setHeader("User-Agent", "quavador");
				HttpResponse httpResponse = httpClient.execute(httpGet);
				int responseCode = httpResponse.getStatusLine().getStatusCode();

				if (responseCode == 200) {
					HttpEntity httpEntity = httpResponse.getEntity();
					httpResponseStream = httpEntity.getContent();
				} else {
					Log.e("HttpGetProxy", "response code:" + responseCode);
					httpResponseStream = null;
				}
			} catch (UnknownHostException e) {
				Log.e("HttpGetProxy", "getHttpReq(), UnknownHostException", e);
			} catch (ConnectException e) {
				Log.e("HttpGetProxy", "getHttpReq(), ConnectException", e);
			} catch (SocketTimeoutException e) {
				Log.e("HttpGetProxy", "getHttpReq(), SocketTimeoutException",
						e);
			} catch (Exception e) {
				Log.e("HttpGetProxy", "getHttpReq(), HttpClient execute exception", e);
			}
			return httpResponseStream;
		}
	}
}
