package com.dorbevan.host;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

/**
 * Stand-in for the projection device, the screen in the car that shows what the app casts: a plain
 * receiver that links to the app's cast server (127.0.0.1:9102, SocketServerManager) and links
 * again whenever the app closes the link. Each frame is a 4-byte big-endian length and that many
 * bytes of JPEG; the receiver counts it, keeps the last one and answers one byte, as the sender
 * waits for the receiver's answer before its next frame.
 */
public class ProjectionReceiver {
	public static final int PORT = 9102;
	private static final int MAX_FRAME = 4 << 20;

	private volatile boolean running;
	private volatile int frames;
	private volatile byte[] last;
	private Thread thread;

	public synchronized void start() {
		running = true;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (running) {
					receive();
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "projection-receiver");
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stop() {
		running = false;
		if (thread != null) {
			thread.interrupt();
		}
	}

	private void receive() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", PORT), 1000);
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			while (running) {
				int len = in.readInt();
				if (len <= 0 || len > MAX_FRAME) {
					throw new IOException("bad frame length " + len);
				}
				byte[] jpeg = new byte[len];
				in.readFully(jpeg);
				last = jpeg;
				frames++;
				out.write(1);
				out.flush();
			}
		} catch (IOException e) {
			// no cast server yet, or the app closed the link: link again
		}
	}

	public int frames() {
		return frames;
	}

	/** The last frame's JPEG bytes, or null before the first. */
	public byte[] lastFrame() {
		return last;
	}

	/** "W x H" of the last frame as decoded, or null before the first. */
	public String lastFrameSize() throws IOException {
		byte[] jpeg = last;
		if (jpeg == null) {
			return null;
		}
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
		return image == null ? "not a JPEG" : image.getWidth() + "x" + image.getHeight();
	}

	/** Saves the last frame as a JPEG file; false before the first. */
	public boolean save(String file) throws IOException {
		byte[] jpeg = last;
		if (jpeg == null) {
			return false;
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(jpeg);
		}
		return true;
	}
}
