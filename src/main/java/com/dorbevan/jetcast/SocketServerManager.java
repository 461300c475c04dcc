/*
 * Serves screen frames over TCP: a listener thread accepts connections on nListenPort and hands
 * each one to a sender thread. The sender loops through a capture, a pacing sleep and a blocking
 * read of the peer's reply. Because the sender registers this object as its ScreenCapture
 * listener, each frame reaches onData, which writes a 4-byte length followed by the JPEG to
 * clientSocket. clientSocket and the lazily opened inputStream and outputStream are shared by the
 * listener thread, the sender thread and stop, and closeConnections tears them all down.
 */
package com.dorbevan.jetcast;

import android.util.Log;

import com.dorbevan.carrobot.bluetoothsync.BtCommServiceConnector;
import com.dorbevan.carrobot.bluetoothsync.CallFSM;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.CommTTSInfo;
import com.dorbevan.jetcast.views.NavigationRealtimeInfoEasyModeView4JC;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

public class SocketServerManager implements ScreenCapture.DataCallback {
	/**
	 * Default listening port; start replaces it for this instance when given a different positive
	 * port.
	 */
	public static int port=9102;
	/**
	 * When true, connection and capture events are also spoken through TTSManager; ScreenCapture
	 * reads it too.
	 */
	public static boolean ttsEnabled=false;
	ServerSocket 		serverSocket = null;
	int nListenPort=port;
	private static int sendIntervalMs=200;
	/**
	 * Ends the accept loop; set by stop and cleared by start.
	 */
	volatile Boolean stopped=false;
	Boolean pendingRestart=false;
	Socket clientSocket=null;

	/**
	 * Ends the sender loop; set by stop, and cleared by start and before each new sender starts.
	 */
	volatile Boolean sendDone=false;
	/**
	 * True while a sender thread runs; connections accepted meanwhile replace clientSocket instead
	 * of starting another sender.
	 */
	boolean sending=false;

	InputStream inputStream = null;
	OutputStream outputStream = null;

	public void stop() {
		Log.d("SocketSeverManager","stop");
		stopped=true;

		if (serverSocket!=null) {
			try {
				// Closing the server socket makes a blocked accept throw, so the accept loop wakes
				// and sees stopped.
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			serverSocket=null;
		}

		sendDone=true;
		if (clientSocket!=null) {
			try {
				clientSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			clientSocket=null;
		}
	}

	public SocketServerManager(){
	}

	/**
	 * While a server socket is open, a call only resets the flags; the port and the accept thread
	 * are set up only when no server socket exists.
	 */
	public void start(int accessoryPort) {
		Log.d("SocketSeverManager","start");
		stopped=false;
		sendDone=false;
		if (serverSocket!=null) {
			return;
		}
		if (accessoryPort>0 && accessoryPort!=nListenPort) nListenPort=accessoryPort;

		if (serverSocket!=null) {
			pendingRestart=true;
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Log.d("SocketSeverManager","server run .... 1");
						serverSocket = new ServerSocket(nListenPort);
						serverSocket.setReuseAddress(true);
						if (clientSocket!=null) {
							sendDone=true;
						}
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}

					while (!stopped) {
						Log.d("SocketSeverManager","server run .... 2.1  ... start");
						Socket sock=null;

						try {
							// Blocks until a peer connects; each accepted connection is counted
							// through countSend.
							sock = serverSocket.accept();
							CastManager.getInstance(null).countSend();
							// With a sender already running, the new socket is swapped in and the
							// stream fields are cleared, so the running sender opens the new
							// socket's streams on its next read or write.
							if(sending)
							{
								clientSocket = sock;
								inputStream = null;
								outputStream = null;
								continue;

							}
							if (ttsEnabled) TTSManager.getInstance().speak(new CommTTSInfo(null, "建立有线数据连接", null));
						    if(clientSocket!=null)
							{
								// Closes any previous connection before a new sender starts with
								// sendDone cleared.
								closeConnections();
							}
							CastManager.getInstance(null).markStopRequested();
							sendDone=false;
							Log.d("SocketSeverManager","server run .... 2 ... start send");
							startSending(sock);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					Log.d("SocketSeverManager","server run .... 3 ... server exit");
				}
			}).start();
		}
	}

	/**
	 * Sets clientSocket and starts a sender thread; each cycle captures, sleeps and then reads up
	 * to 1024 bytes, so the next capture waits until the peer sends something back.
	 */
	void startSending(Socket sock) {
		clientSocket=sock;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (clientSocket == null) return;
				sending = true;
				Log.d("SocketSeverManager","send run .... 1");
				if (ttsEnabled) TTSManager.getInstance().speak(new CommTTSInfo(null, "启动数据发送线程", null));
				ScreenCapture screenCapture=new ScreenCapture();
				screenCapture.setListener(SocketServerManager.this);

				boolean bFirst=true;
				long startTime = 0;
				long endTime = 0;
				while (!sendDone) {
					long ts=System.currentTimeMillis();
					CastManager.getInstance(null).setNavigating(true);
					long te=System.currentTimeMillis();
					if (CastManager.getInstance(null).isRunning()) {
						boolean bSuccess = screenCapture.captureView(CastManager.getInstance(null).getCurrentView());
						// Success means a frame was handed to sendBitmap; startTime is taken at
						// the first success and later timed against endTime.
						if (bSuccess) {
							if (bFirst) {
								startTime =  System.currentTimeMillis();
								if (ttsEnabled) TTSManager.getInstance().speak(new CommTTSInfo(null, "成功", null));

								if (CastManager.getInstance(null).getCurrentView() instanceof NavigationRealtimeInfoEasyModeView4JC
										&& CastManager.getInstance(null).isDeviceSupported()) {
									boolean bTelePhoneOn = false;
									CallFSM call = BtCommServiceConnector.getInstance().getCallFsm();
									if (call != null) {
										if (call.isOutgoingActive()) {
											bTelePhoneOn = true;
										}
									}

									if (!bTelePhoneOn) {
										TTSManager.getInstance().speak(new CommTTSInfo(null, "锁屏状态下，为您自动切换到简洁导航模式", null));
									}
								}
								bFirst = false;
							}
						} else {
							if (ttsEnabled) TTSManager.getInstance().speak(new CommTTSInfo(null, "失败", null));
							Log.e("SocketSeverManager","send run .... 10 ... Error!");
							// On failure the loop restarts at once, without sleeping or reading;
							// only captureView's own waits pace the retry.
							continue;
						}
					} else {
						// Before the first successful frame, an idle CastManager only delays the
						// retry by sendIntervalMs; after it, an idle CastManager ends the session.
						if (bFirst) {
							try {
								Thread.sleep(sendIntervalMs);
								continue;
							} catch (InterruptedException e) {
								continue;
							}
						}
						if (ttsEnabled) TTSManager.getInstance().speak(new CommTTSInfo(null, "关闭有线数据连接", null));

						if (CastManager.getInstance(null).getCurrentView() instanceof NavigationRealtimeInfoEasyModeView4JC
								&& CastManager.getInstance(null).isDeviceSupported()) {
							boolean bTelePhoneOn = false;
							CallFSM call = BtCommServiceConnector.getInstance().getCallFsm();
							if (call != null) {
								if (call.isOutgoingActive()) {
									bTelePhoneOn = true;
								}
							}

							if (!bTelePhoneOn) {
								TTSManager.getInstance().speak(new CommTTSInfo(null, "为您切回地图导航模式", null));
							}
						}
						break;
					}

					try {
						Log.d("SocketSeverManager","send run .... 9 ... sleep ... S");
						// te1 spans only the setNavigating call between ts and te; with te1 = 3
						// the thread sleeps 197 ms.
						long te1 = te - ts;
						if (te1 < sendIntervalMs) {
							Thread.sleep(sendIntervalMs - te1);
						}
						Log.d("SocketSeverManager","send run .... 9 ... sleep ... E");
					} catch (InterruptedException e) {
						Log.d("SocketSeverManager","send run .... 7 ... error " + e.getMessage() + ","+e);
						e.printStackTrace();
					}

					Socket client = clientSocket;
					if (client==null) {
						Log.d("SocketSeverManager","send run .... 8 ... error: null == mSocket");
						break;
					} else {
						try {
							byte[] buf =new byte[1024];
							if (inputStream == null){
								inputStream = client.getInputStream();
							}
							// Blocks until the peer sends data; -1 means the peer closed its side
							// and ends the session, as does any IOException, such as one raised
							// when closeConnections or stop closes the socket.
							int nLen = inputStream.read(buf, 0, 1024);
							Log.d("SocketSeverManager","send run .... 5 ... get response, nLen = " + nLen + ", " + inputStream);
							if (nLen<0) {
								if (ttsEnabled) TTSManager.getInstance().speak(new CommTTSInfo(null, "数据接收出错，停止接收", null));
								break;
							} else if (nLen==0) {
								if (ttsEnabled) TTSManager.getInstance().speak(new CommTTSInfo(null, "网络连接被关闭", null));

								break;
							}

						} catch (IOException e) {
							Log.d("SocketSeverManager","send run .... 6 ... error " + e.getMessage() + ","+e);
							break;
						}
					}
				}

				// Reached on every exit from the loop, so the socket is released after any break.
				closeConnections();


				if(sendDone) {
					synchronized (sendDone){
						sendDone.notify();
					}
				}

				endTime = System.currentTimeMillis();
				// A session with no successful frame adds 0; a first success at 10 000 ms and an
				// exit at 70 000 ms adds 60 000.
				long elaspTime = startTime > 0 ? endTime - startTime : 0;
				CastManager.getInstance(null).addElapsed(elaspTime);
				if (ttsEnabled) TTSManager.getInstance().speak(new CommTTSInfo(null, "退出,投屏总时长" + CastManager.getInstance(null).getElapsedMinutes() + "分钟，连接总次数" + CastManager.getInstance(null).getSendCount() + "次", null));

				// Cleared last, so connections accepted during teardown are still swapped into
				// clientSocket rather than getting their own sender.
				sending=false;
				Log.d("SocketSeverManager","send run .... 3 ... Exit");
			}
		}).start();
	}

	/**
	 * Marks navigation inactive, then closes and nulls both streams and the client socket; the
	 * nulled socket makes onData return early and the sender loop break at its null check.
	 */
	void closeConnections() {
		CastManager.getInstance(null).setNavigating(false);
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			inputStream = null;
		}

		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			outputStream = null;
		}

		Socket sock = clientSocket;
		if (sock != null) {
			try {
				sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			clientSocket = null;
		}
	}

	@Override
	public void onData(byte[] data, int nLen) {
		// clientSocket is read once into a local, so a concurrent closeConnections nulling the
		// field cannot change which socket this write uses.
		Socket sock = clientSocket;
		if (sock==null) return;

		// 4-byte length prefix followed by the image data
		ByteBuffer buf=ByteBuffer.allocate(4+nLen);
		// ByteBuffer writes the int big-endian: a 20 000-byte JPEG goes out as 20 004 bytes that
		// begin 00 00 4E 20.
		buf.putInt(nLen);
		buf.put(data);

		try {
			if (outputStream == null){
				outputStream = sock.getOutputStream();
			}
			outputStream.write(buf.array(), 0, nLen + 4);
			outputStream.flush();
			Log.d("SocketSeverManager","send .... "+" len = " + (nLen+4) + "," + outputStream);
		} catch (IOException e) {
			Log.d("SocketSeverManager","send .... error " + e.getMessage() + ","+e);
			if (ttsEnabled) TTSManager.getInstance().speak(new CommTTSInfo(null, "网络异常"+e.getMessage(), null));
			// A failed write closes the connection, so the sender loop ends at its next null check
			// or read.
			closeConnections();
		}
	}
}
