/*
 * Holds the audio settings of a speech request: the container type, sample rate, compression with
 * its quality and complexity, and the recorder's chunk interval. toJSON writes all of these except
 * the interval, adding a channel count and the sample width.
 */
package com.quavador.param;

import android.media.AudioFormat;

import com.quavador.AISampleRate;
import com.quavador.QuavaDorSDK;
import com.quavador.audio.AIAudioRecorder;
import com.quavador.common.JSONUtil;

import org.json.JSONObject;

/**
 * 音频参数：格式、采样率、压缩方式，以及录音机的分片间隔
 */
public class AudioParams {

	public static final String KEY_AUDIO_TYPE	= "audioType";
	public static final String KEY_SAMPLE_RATE	= "sampleRate";
	public static final String KEY_CHANNEL		= "channel";
	public static final String KEY_SAMPLE_BYTES	= "sampleBytes";
	public static final String KEY_COMPRESS		= "compress";
	public static final String KEY_SPX_QUALITY	= "quality";
	public static final String KEY_COMPLEXITY	= "complexity";

	/**
	 * Recording channel (AudioFormat.CHANNEL_IN_*), taken from the SDK setting when the class loads.
	 */
	public static int DEFAULT_AUDIO_CHANNEL = QuavaDorSDK.DEFAULT_AUDIO_CHANNEL;

	/**
	 * The defaults pair audioType "wav" with compress "speex". The values are sent as they are,
	 * with no check that they fit together.
	 */
	private String audioType = "wav";
	private AISampleRate sampleRate = AISampleRate.SAMPLE_RATE_16K;
	/**
	 * The quality and complexity values are passed through unchecked. No range is enforced here.
	 */
	private int spxQuality = 8;
	private String compress = "speex";
	private int complexity = 2;
	/** 录音分片回传间隔，单位ms */
	private int intervalTime = AIAudioRecorder.INTERVAL;

	public String getAudioType() {
		return audioType;
	}

	public void setAudioType(String audioType) {
		this.audioType = audioType;
	}

	public AISampleRate getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(AISampleRate sampleRate) {
		this.sampleRate = sampleRate;
	}

	public int getSpxQuality() {
		return spxQuality;
	}

	public void setSpxQuality(int spxQuality) {
		this.spxQuality = spxQuality;
	}

	public String getCompress() {
		return compress;
	}

	public void setCompress(String compress) {
		this.compress = compress;
	}

	public int getComplexity() {
		return complexity;
	}

	public void setComplexity(int complexity) {
		this.complexity = complexity;
	}

	public int getIntervalTime() {
		return intervalTime;
	}

	public void setIntervalTime(int intervalTime) {
		this.intervalTime = intervalTime;
	}

	/**
	 * The audio block of a request: 16-bit PCM at the sample rate, one channel unless the
	 * recording channel is stereo.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		JSONUtil.putQuietly(json, KEY_AUDIO_TYPE, audioType);
		// The enum is sent as its numeric value, not its name.
		JSONUtil.putQuietly(json, KEY_SAMPLE_RATE, sampleRate.getValue());
		// The static channel setting is read on every call, so changing it affects every instance.
		// CHANNEL_IN_STEREO gives 2; mono or any other value gives 1.
		JSONUtil.putQuietly(json, KEY_CHANNEL, DEFAULT_AUDIO_CHANNEL == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1);
		// The sample width is fixed at 2 bytes (16-bit) and has no setter. At 16 kHz mono this
		// makes 32000 bytes per second of audio.
		JSONUtil.putQuietly(json, KEY_SAMPLE_BYTES, 2);
		JSONUtil.putQuietly(json, KEY_COMPRESS, compress);
		JSONUtil.putQuietly(json, KEY_SPX_QUALITY, spxQuality);
		JSONUtil.putQuietly(json, KEY_COMPLEXITY, complexity);
		return json;
	}
}
