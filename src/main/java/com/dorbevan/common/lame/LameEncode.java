package com.dorbevan.common.lame;

/**
 * JNI wrapper of the LAME MP3 encoder (native library "lame"), one encoder per instance, with the
 * calls Wav2Mp3Encoder makes: init, then encode for each block of 16-bit PCM, flush for the last
 * frames, close at the end. encode and flush write MP3 bytes into mp3Buffer and return how many,
 * or a negative LAME error code.
 */
public class LameEncode {

	static {
		System.loadLibrary("lame");
	}

	/**
	 * @param inSampleRate  sample rate of the PCM given to encode
	 * @param channels      1 (left only) or 2 (left and right)
	 * @param outSampleRate sample rate of the MP3
	 * @param outBitrate    MP3 bit rate in kbit/s
	 * @param quality       LAME quality, 0 (best) to 9 (fastest)
	 * @param vbr           variable bit rate
	 * @param lowPass       low-pass cut-off in Hz
	 * @param highPass      high-pass cut-off in Hz
	 * @param gain          factor applied to the PCM
	 */
	public native void init(int inSampleRate, int channels, int outSampleRate, int outBitrate, int quality,
			boolean vbr, float lowPass, float highPass, float gain);

	/**
	 * @param left     samples of the left (or only) channel
	 * @param right    samples of the right channel; null for mono
	 * @param samples  samples per channel
	 */
	public native int encode(short[] left, short[] right, int samples, byte[] mp3Buffer);

	public native int flush(byte[] mp3Buffer);

	public native void close();
}
