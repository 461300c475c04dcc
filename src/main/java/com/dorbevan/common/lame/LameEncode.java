package com.dorbevan.common.lame;

/**
 * The app's JNI binding to the LAME MP3 encoder in libmp3lame.so. One instance drives one native
 * encoder: init, then encode blocks of 16-bit PCM, flush the last frames, close.
 */
public class LameEncode {

	static {
		System.loadLibrary("mp3lame");
	}

	/**
	 * Sets up the encoder: input and output sample rates, channel count, bit rate in kbps, quality
	 * (0 best to 9 fastest), VBR on or off, low- and high-pass filter frequencies and the input
	 * gain.
	 */
	public native void init(int inSampleRate, int channels, int outSampleRate, int outBitrate, int quality,
			boolean vbr, float lowPass, float highPass, float gain);

	/**
	 * Encodes samples from the left buffer (and the right one, or null for mono) into mp3buf and
	 * returns the number of bytes written, or a negative error code.
	 */
	public native int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf);

	/**
	 * Writes the frames still held by the encoder into mp3buf and returns their byte count.
	 */
	public native int flush(byte[] mp3buf);

	/**
	 * Frees the native encoder.
	 */
	public native void close();
}
