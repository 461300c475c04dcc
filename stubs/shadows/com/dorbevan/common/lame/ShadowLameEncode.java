package com.dorbevan.common.lame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native LAME library behind LameEncode (no Android native code runs here): a
 * Robolectric shadow that hands the work to the pure-Java LAME port jump3r. The PCM is scaled by
 * gain (clipped to 16 bits) and encoded at the given rates, bit rate, quality and VBR setting;
 * lowPass and highPass are left to LAME's own choice, as jump3r's encoder does not take them.
 */
@Implements(LameEncode.class)
public class ShadowLameEncode {
	private LameEncoder encoder;
	private int channels;
	private float gain;

	@Implementation
	protected void init(int inSampleRate, int channels, int outSampleRate, int outBitrate, int quality,
			boolean vbr, float lowPass, float highPass, float gain) {
		this.channels = channels;
		this.gain = gain;
		Map<String, Object> props = new HashMap<>();
		props.put(LameEncoder.P_BITRATE, outBitrate);
		props.put(LameEncoder.P_QUALITY, quality);
		props.put(LameEncoder.P_VBR, vbr);
		props.put(LameEncoder.P_CHMODE, channels == 1 ? "mono" : "jointstereo");
		AudioFormat source = new AudioFormat(inSampleRate, 16, channels, true, false);
		AudioFormat target = new AudioFormat(LameEncoder.MPEG1L3, outSampleRate, -1, channels, -1, -1, false, props);
		encoder = new LameEncoder(source, target);
	}

	@Implementation
	protected int encode(short[] left, short[] right, int samples, byte[] mp3Buffer) {
		byte[] pcm = new byte[samples * channels * 2];
		int k = 0;
		for (int i = 0; i < samples; i++) {
			k = put(pcm, k, left[i]);
			if (channels == 2) {
				k = put(pcm, k, right != null ? right[i] : left[i]);
			}
		}
		try {
			return encoder.encodeBuffer(pcm, 0, pcm.length, mp3Buffer);
		} catch (ArrayIndexOutOfBoundsException e) {
			return -1; // LAME's "mp3buf was too small"
		}
	}

	@Implementation
	protected int flush(byte[] mp3Buffer) {
		return encoder.encodeFinish(mp3Buffer);
	}

	@Implementation
	protected void close() {
		if (encoder != null) {
			encoder.close();
			encoder = null;
		}
	}

	/** Little-endian 16-bit sample times gain, clipped. */
	private int put(byte[] pcm, int k, short sample) {
		int v = Math.round(sample * gain);
		v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
		pcm[k] = (byte) v;
		pcm[k + 1] = (byte) (v >> 8);
		return k + 2;
	}
}
