package com.dorbevan.common.lame;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dorbevan.common.bytes.ByteConverter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

/**
 * Takes 16-bit PCM to MP3 on one HandlerThread. Every field except saveRawPcm is read and written
 * only inside runnables posted to handler, so no locking is used. Posted tasks run in call order,
 * which is what makes init, start, encode, flush and release a valid sequence.
 */
public class Wav2Mp3Encoder {

	/**
	 * Holds a private copy of the samples, because encode() hands the work to another thread.
	 */
	private static class PcmChunk {
		private short[] samples;
		private int length;

		public PcmChunk(short[] data, int len) {
			short[] origin = new short[len];
			System.arraycopy(data, 0, origin, 0, len);
			this.samples = origin;
			this.length = len;
		}

		/**
		 * Wraps on overflow. flush() chooses scale so that the largest queued peak times scale
		 * stays at or below 32767.
		 */
		public void scale(int scale) {
			for (int i = 0; i < length; i++) {
				samples[i] *= scale;
			}
		}

		public short[] getSamples() {
			return samples;
		}

		public int getLength() {
			return length;
		}

		/**
		 * Returns an int because Math.abs(-32768) is 32768, which does not fit in a short.
		 */
		public int peakAmplitude() {
			int max = 0;
			for (short s : samples) {
				max = Math.max(max, Math.abs(s));
			}
			return max;
		}

	}

	public static boolean saveRawPcm = false;
	private FileOutputStream mp3Stream = null;
	private FileOutputStream pcmStream = null;

	private LameEncode encoder;
	private byte[] mp3Buffer;
	private int channelCount;
	private EncodeListener listener;
	private Handler handler;

	private String outputPath;

	private LinkedList<PcmChunk> pendingChunks = new LinkedList<PcmChunk>();
	private int maxAmplitude;
	private boolean realTimeEncode;

	public interface EncodeListener {

		void onFileSaved(String savedFilePath);

		/**
		 * Called with each chunk of encoded MP3 data.
		 * 
		 * @param pcmMp3Data
		 *            a copy of the encoded MP3 bytes
		 */
		void onDataEncoded(byte[] pcmMp3Data);
	}

	/**
	 * Starts the encoder thread and initialises the LAME encoder on it.
	 * 
	 * @param inSampleRate
	 *            The sample rate of the input PCM.
	 * @param channels
	 *            The number of channels in the input PCM. Both mono and stereo
	 *            inputs are supported.
	 * @param outSampleRate
	 *            The output sample rate.
	 * @param outBitrate
	 *            The output bitrate.
	 * @param quality 
	 *            The encoding quality.
	 * @param vbr
	 *            Whether variable bit rate is used.
	 * @param maxAbrBps
	 *            Used to size the MP3 output buffer.
	 * @param lowPass
	 *            The low-pass filter cut off frequency.
	 * @param highPass
	 *            The high-pass filter cut off frequency.
	 * @param gain
	 *            The gain to apply to the PCM input.
	 */
	public void init(final int inSampleRate, final int channels, final int outSampleRate, final int outBitrate, final int quality, final boolean vbr, final int maxAbrBps, final float lowPass, final float highPass,
			final float gain) {
		// Only logs. It does not stop a second thread and encoder from being created.
		if (encoder != null)
			Log.w("Wav2MP3Encoder", "already inited.");

		HandlerThread backThread = new HandlerThread("LameEncoder-HandlerThread");
		backThread.start();
		// The handler exists only after init(), so the other public methods check it before
		// posting.
		handler = new Handler(backThread.getLooper());

		handler.post(new Runnable() {
			@Override
			public void run() {
				channelCount = channels;
				encoder = new LameEncode();
				encoder.init(inSampleRate, channelCount, outSampleRate, outBitrate, quality, vbr, lowPass, highPass, gain);

				// Sizes the buffer for the worst case. For example, maxAbrBps 44100 gives 7200 +
				// 44100 * 2 * 1.25 = 117450 bytes. The buffer is reused for every encode and flush
				// call.
				int lameMp3BufSize = (int) (7200 + (maxAbrBps * 2 * 1.25));
				mp3Buffer = new byte[lameMp3BufSize];
			}
		});
	}

	private void setListener(EncodeListener l) {
		listener = l;
	}

	/**
	 * A null file means nothing is written to disk. Encoded data still goes to the listener.
	 */
	private void openOutputs(File file) {
		if (file != null) {
			try {
				mp3Stream = new FileOutputStream(file);
				if (saveRawPcm) {
					pcmStream = new FileOutputStream(file.getAbsolutePath() + ".pcm");
				}
				outputPath = file.getAbsolutePath();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			resetState();
		}
	}

	/**
	 * Clears the queue and the peak left from any previous session before the new outputs and
	 * listener are set.
	 */
	public void start(final File saveFile, final boolean isRealTimeEncode, final EncodeListener listener) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				resetState();
				openOutputs(saveFile);
				setListener(listener);
				realTimeEncode = isRealTimeEncode;

				Log.d("Wav2MP3Encoder", "start(), isRealTimeEncode:" + isRealTimeEncode + " ,saveFile:" + saveFile
						+ (listener == null ? " ,listener is NULL" : ""));
			}
		});
	}

	/**
	 * <p>
	 * must call start() before encode()
	 * </p>
	 * <p>
	 * must call flush() when done
	 * </p>
	 * <p>
	 * must call release() at last
	 * </p>
	 * 
	 * @param pcmBytes
	 *            16-bit PCM bytes in native byte order
	 * @param len
	 *            number of bytes to read from pcmBytes
	 */
	public void encode(byte[] pcmBytes, int len) {
		if (handler == null) {
			Log.e("Wav2MP3Encoder", "encode failed, pls init() first.");
			return;
		}

		// The byte-to-short conversion runs on the caller's thread. Only the copied chunk crosses
		// to the encoder thread, so the caller may reuse pcmBytes once this returns.
		final short[] pcm = ByteConverter.toShortArray(pcmBytes, len);
		final PcmChunk chunk = new PcmChunk(pcm, pcm.length);

		handler.post(new Runnable() {
			@Override
			public void run() {
				// In real-time mode chunks are encoded as they arrive, with no gain change.
				// Otherwise they are held until flush() so the scale can come from the peak of the
				// whole recording.
				if (realTimeEncode) {
					encodeChunk(chunk);
				} else {
					enqueue(chunk);
				}
			}
		});
	}

	private void enqueue(PcmChunk pcm) {
		pendingChunks.add(pcm);
		maxAmplitude = Math.max(maxAmplitude, pcm.peakAmplitude());
	}

	private int encodeChunk(PcmChunk chunk) {
		int encodedBytes = 0;
		short[] pcmBuffer = chunk.getSamples();
		int numSamples = chunk.getLength();

		if (saveRawPcm) {
			short[] origin = new short[numSamples];
			System.arraycopy(pcmBuffer, 0, origin, 0, numSamples);
			writePcm(origin);
		}

		// Stereo input is interleaved as left, right, left, right. len is the number of samples
		// per channel.
		if (channelCount == 2) {
			int len = numSamples / 2;
			short[] left = new short[len];
			short[] right = new short[len];
			for (int i = 0, j = 0; i < numSamples; i += 2) {
				left[j] = pcmBuffer[i];
				right[j] = pcmBuffer[i + 1];
				j++;
			}
			encodedBytes = encoder.encode(left, right, len, mp3Buffer);
		} else if (channelCount == 1) {
			encodedBytes = encoder.encode(pcmBuffer, null, numSamples, mp3Buffer);
		}

		// Runs even when encodedBytes is 0. dispatchEncoded skips writing and callbacks in that
		// case.
		dispatchEncoded(false, mp3Buffer, encodedBytes);
		return encodedBytes;
	}

	/**
	 * <p>
	 * should call after that want to call release()
	 * </p>
	 */
	public void flush() {
		if (handler == null) {
			Log.e("Wav2MP3Encoder", "flush failed, pls init() first.");
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				if (encoder != null) {
					if (!realTimeEncode) {
						Log.d("Wav2MP3Encoder", "stop, maxDataThreshold:" + maxAmplitude);
						int shortMax = 32767;
						// A peak of 0 (silence) or a full-scale peak gives scale 1. This also
						// keeps the division below from being by zero.
						if (maxAmplitude <= 0 || maxAmplitude >= shortMax) {
							maxAmplitude = shortMax;
						}
						// Integer division. For example, a peak of 10000 gives scale 3, so the new
						// peak is 30000.
						int scale = shortMax / maxAmplitude;
						Log.d("Wav2MP3Encoder",
								"stop(), shortMax:" + shortMax + ", maxDataThreshold:" + maxAmplitude + ", scale:"
										+ scale);
						scaleAndEncode(scale);
					}
					// The final LAME frames are written after all queued chunks, and then the
					// streams are closed.
					int encodedBytes = encoder.flush(mp3Buffer);
					dispatchEncoded(true, mp3Buffer, encodedBytes);
				}
			}

		});
	}

	/**
	 * Drains the queue in arrival order.
	 */
	private void scaleAndEncode(int scale) {
		PcmChunk chunk;
		while ((chunk = pendingChunks.poll()) != null) {
			chunk.scale(scale);
			encodeChunk(chunk);
		}
	}

	/**
	 * Closes any open streams and clears the state of the previous session.
	 */
	private void resetState() {
		closeStreams();
		outputPath = null;
		listener = null;
		pendingChunks.clear();
		maxAmplitude = 0;
		realTimeEncode = false;
	}

	/**
	 * <p>
	 * should call after encoding  over
	 * </p>
	 */
	public void release() {
		if (handler == null) {
			Log.e("Wav2MP3Encoder", "release failed, pls init() first.");
			return;
		}
		handler.post(new Runnable() {

			@Override
			public void run() {
				resetState();
				if (encoder != null) {
					encoder.close();
					encoder = null;
				}
				if (handler != null && handler.getLooper() != null) {
					// Quitting the looper ends the thread after this task. Work posted after
					// release() never runs.
					handler.getLooper().quit();
				}
			}
		});
	}

	private void dispatchEncoded(boolean flush, byte[] encodedMp3Data, int encodedSize) {
		byte[] data = null;
		if (encodedSize > 0) {
			data = new byte[encodedSize];
			// Copies the data because mp3Buffer is overwritten by the next encode call.
			System.arraycopy(encodedMp3Data, 0, data, 0, encodedSize);
			writeMp3(data);
		}

		if (encodedSize > 0 && listener != null) {
			listener.onDataEncoded(data);
		}

		// onFileSaved fires on every flush, even when no file was opened.
		if (flush) {
			closeStreams();
			if (listener != null)
				listener.onFileSaved(outputPath);
		}
	}

	private void writePcm(short[] samples) {
		if (pcmStream != null) {
			try {
				pcmStream.write(ByteConverter.toBytes(samples));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void writeMp3(byte[] originalEncodedData) {
		if (mp3Stream != null) {
			try {
				mp3Stream.write(originalEncodedData);
			} catch (IOException e) {
				e.printStackTrace();
				outputPath = null;
			}
		}
	}

	private void closeStreams() {
		if (mp3Stream != null) {
			try {
				mp3Stream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (mp3Stream != null) {
					try {
						mp3Stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					mp3Stream = null;
				}
			}
		}

		if (pcmStream != null) {
			try {
				pcmStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (pcmStream != null) {
					try {
						pcmStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					pcmStream = null;
				}
			}
			pcmStream = null;
		}

	}
}
