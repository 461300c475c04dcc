package com.quavador.audio;

import android.media.AudioFormat;

import com.quavador.AIError;
import com.quavador.AISampleRate;
import com.quavador.common.Log;

/**
 * The recorder as the engines see it. All proxies share one AIAudioRecorder (one microphone): a
 * proxy starts it only while no other proxy is recording, and the device is rebuilt when a proxy
 * with other settings (sample rate, read interval, length limit) starts. The device is released
 * when the last proxy is released.
 */
public class AIAudioRecorderProxy implements IAudioRecorder {

	private static final String TAG = "AIAudioRecorderProxy";
	private static final Object LOCK = new Object();

	private static AIAudioRecorder sRecorder;
	private static String sRecorderSettings;
	private static AIAudioRecorderProxy sOwner;
	private static int sRefCount;

	private final AISampleRate mSampleRate;
	private final int mInterval;
	private final int mMaxRecordSec;
	private final AIRecordListener mListener;
	private boolean mReleased;

	private AIAudioRecorderProxy(AISampleRate sampleRate, int interval, int maxRecordSec,
			AIRecordListener listener) {
		mSampleRate = sampleRate;
		mInterval = interval;
		mMaxRecordSec = maxRecordSec;
		mListener = listener;
		synchronized (LOCK) {
			sRefCount++;
		}
	}

	public static AIAudioRecorderProxy create(AISampleRate sampleRate, int interval,
			int maxRecordSec, AIRecordListener listener) {
		return new AIAudioRecorderProxy(sampleRate, interval, maxRecordSec, listener);
	}

	/**
	 * 16 kHz, 100 ms reads, no length limit.
	 */
	public static AIAudioRecorderProxy create(AIRecordListener listener) {
		return create(AISampleRate.SAMPLE_RATE_16K, AIAudioRecorder.INTERVAL, 0, listener);
	}

	private String settings() {
		return mSampleRate + "/" + mInterval + "/" + mMaxRecordSec;
	}

	/**
	 * @return the session id that the listener's callbacks carry, or -1 when the microphone is
	 *         taken by another proxy, this proxy is released, or it is already recording
	 */
	@Override
	public long startRecorder(AIRecordListener listener) {
		synchronized (LOCK) {
			if (mReleased) {
				Log.w(TAG, "start on a released recorder proxy");
				return -1;
			}
			if (sRecorder != null && sRecorder.isRecording()) {
				if (sOwner != this) {
					Log.w(TAG, "microphone is used by another recorder, start refused");
					listener.onException(new AIError(70901, "录音设备被占用!"));
				}
				return -1;
			}
			if (sRecorder != null && !settings().equals(sRecorderSettings)) {
				sRecorder.release();
				sRecorder = null;
			}
			if (sRecorder == null) {
				sRecorder = new AIAudioRecorder(mSampleRate, mInterval, mMaxRecordSec, listener);
				sRecorderSettings = settings();
			}
			sOwner = this;
			return sRecorder.start(listener);
		}
	}

	@Override
	public void stopRecorder() {
		synchronized (LOCK) {
			if (sOwner == this && sRecorder != null) {
				sRecorder.stop();
			}
		}
	}

	/**
	 * Stops this proxy's recording and tells its listener; the shared device goes with the last
	 * proxy. A second call does nothing.
	 */
	@Override
	public void releaseRecorder() {
		synchronized (LOCK) {
			if (mReleased) {
				return;
			}
			mReleased = true;
			if (sOwner == this) {
				if (sRecorder != null) {
					sRecorder.stop();
				}
				sOwner = null;
			}
			sRefCount--;
			if (sRefCount <= 0 && sRecorder != null) {
				sRecorder.release();
				sRecorder = null;
				sRecorderSettings = null;
				sRefCount = 0;
			}
		}
		if (mListener != null) {
			mListener.onRecordReleased();
		}
	}

	@Override
	public boolean isRecording() {
		synchronized (LOCK) {
			return sOwner == this && sRecorder != null && sRecorder.isRecording();
		}
	}

	@Override
	public AISampleRate getSampleRate() {
		return mSampleRate;
	}

	@Override
	public int getAudioChannel() {
		return AIAudioRecorder.AUDIO_CHANNEL == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
	}

	@Override
	public int getAudioEncoding() {
		return AIAudioRecorder.AUDIO_ENCODING_16BIT;
	}
}
