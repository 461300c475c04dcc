/*
 * Wraps one Android AudioRecord that captures PCM audio and streams it to an AIRecordListener in
 * fixed-interval buffers tagged with a session id. The constructor builds the AudioRecord,
 * retrying and optionally attaching echo cancellation, and then a single-thread pool. start()
 * starts capture under mLock and submits a read task that loops while mIsRecording and hands each
 * buffer to the listener. stop() clears mIsRecording, blocks on a semaphore until the read loop
 * has left, then stops the device and reports onRecordStopped. release() stops, frees the echo
 * canceller and recorder, and shuts the pool down; start/stop may repeat before it.
 */
package com.quavador.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;

import com.quavador.AIError;
import com.quavador.AISampleRate;
import com.quavador.QuavaDorApplication;
import com.quavador.common.AiServerPrefHelper;
import com.quavador.common.Log;
import com.quavador.common.Util;
import com.quavador.param.AudioParams;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 音频录制
 */
public class AIAudioRecorder {
	private static final String TAG = AIAudioRecorder.class.getName();

	/**
	 * Read intervals in milliseconds: calcReadBufferSize sizes one read to this much audio, and
	 * the read loop pauses intervalTime - 10 ms between reads.
	 */
	public static final int INTERVAL = 100;
	public static final int INTERVAL_LOW = 240;
	public static final int INTERVAL_HIGH = 50;

	/**
	 * Source used when echo cancellation is on; createAudioRecord switches to MIC when the
	 * preference is off or construction throws.
	 */
	public static final int AUDIO_SOURCE = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
	public static final int AUDIO_ENCODING_16BIT = AudioFormat.ENCODING_PCM_16BIT;
	public static final int AUDIO_CHANNEL = AudioParams.DEFAULT_AUDIO_CHANNEL;
	/**
	 * Static and rewritten by every createAudioRecord call, so all instances share the last chosen
	 * source.
	 */
	private static int audio_source = AUDIO_SOURCE;
	private static int audio_encoding = AUDIO_ENCODING_16BIT;
	/**
	 * Channel count (2 for the stereo mask, else 1) used as a multiplier in size math, unlike
	 * AUDIO_CHANNEL, the AudioFormat mask passed to AudioRecord.
	 */
	private static int audio_channel_num = (AUDIO_CHANNEL == AudioFormat.CHANNEL_IN_STEREO) ? 2
			: 1;

	/**
	 * Volatile because the read task uses it on the pool thread; it is null after release() or
	 * when every creation attempt failed.
	 */
	private volatile AudioRecord mRecorder;
	private AIRecordListener mAIRecordListener;
	private ExecutorService mPool;
	/**
	 * Id of the latest start(); onRecordStarted and onRecordStopped report it, while buffers carry
	 * the id captured by their read task.
	 */
	private long mSessionId;
	private int intervalTime = INTERVAL;
	/**
	 * Handle of the read task, cancelled before a new one is submitted and again when the device
	 * stops.
	 */
	private Future mReadRecorderDataFuture;
	/**
	 * No permit at first: stop() waits for the one each read loop gives in its finally block, so the
	 * pool's thread is free for the next start's read task.
	 */
	private Semaphore mSemaphore = new Semaphore(0);
	/**
	 * Volatile so the read loop on the pool thread sees stop() clearing it and exits at its next
	 * check.
	 */
	private volatile Boolean mIsRecording = false;
	/**
	 * Serialises start() and stop(), so a start cannot interleave with a stop's wait and device
	 * stop.
	 */
	private Lock mLock = new ReentrantLock();
	// 录音最大时长
	private int maxRecordSec;
	// 采样率
	private AISampleRate audioSampleRate;
	/**
	 * Echo canceller bound to the recorder's audio session; set only when the preference is on and
	 * the platform created one.
	 */
	private AcousticEchoCanceler mAEC;

	/**
	 * The listener is set before the recorder is built so a creation failure can reach
	 * onException; maxRecordSec 0 means no length limit.
	 */
	public AIAudioRecorder(AISampleRate sr, int interval, int maxRecordSec,
			AIRecordListener l) {
		this.audioSampleRate = sr;
		this.maxRecordSec = maxRecordSec;
		this.intervalTime = interval;
		setAIRecordListener(l);
		_newAudioRecorder();
	}

	/**
	 * Defaults: 16 kHz, 100 ms reads, no length limit.
	 */
	public AIAudioRecorder(AIRecordListener l) {
		this(AISampleRate.SAMPLE_RATE_16K, INTERVAL, 0, l);
	}

	public void setAIRecordListener(AIRecordListener l) {
		this.mAIRecordListener = l;
	}

	/**
	 * 当前是否处于录音状态
	 * 
	 * @return
	 */
	public synchronized boolean isRecording() {
		return mIsRecording;
	}

	/**
	 * 启动录音
	 * 
	 * @param l
	 * @return
	 */
	public long start(AIRecordListener l) {
		// Returns -1 when already recording; otherwise returns the new session id even if starting
		// failed, in which case the listener got onException and no read task runs.
		Log.w(TAG, "start 1 sessionId : " + mSessionId + ",isRecording:"
				+ mIsRecording + ", " + this);
		long rt = -1;
		mLock.lock();
		if (mIsRecording) {
			if (this.mAIRecordListener != null) {
				Log.w(TAG, "AudioRecorder has been started!");
			} else {
				if (this.mRecorder == null) {
					Log.w(TAG, "mRecorder == null!");
				}
			}
		} else {
			// Drops the handle of any previous read task before a new session begins.
			cancelReadRecorderDataRunnable();
			this.mAIRecordListener = l;
			// This is replaced only when a new recording starts. A running read task keeps
			// the id it was given.
			mSessionId = generateSessionId();
			// The read task is submitted only if starting succeeded.
			mIsRecording = _startAudioRecorder();
			// The lock is released before submitting; the task runs on the single pool thread,
			// where any earlier loop has ended because stop() waited for its permit.
			mLock.unlock();
			if (mIsRecording) {
				mReadRecorderDataFuture = mPool.submit(new ReadRecorderDataTask(
						mSessionId));
			}
			rt = mSessionId;
			Log.w(TAG, "start 2 sessionId : " + mSessionId + ",isRecording:"
					+ mIsRecording);
			return rt;
		}
		mLock.unlock();
		return rt;
	}

	private void cancelReadRecorderDataRunnable() {
		if (mReadRecorderDataFuture != null) {
			mReadRecorderDataFuture.cancel(true);
			mReadRecorderDataFuture = null;
			Log.w(TAG, "sessionId : cancelReadRecorderDataRunnable");
		}
	}

	/**
	 * 停止录音
	 */
	public void stop() {
		Log.i(TAG, "stop");
		mLock.lock();
		if (mIsRecording) {
			// Clearing the flag lets the read loop exit; the acquire then blocks until its finally
			// block releases a permit, so mRecorder.stop() does not run during a read. If the loop
			// already ended on the length limit, the permit is waiting and the acquire returns at
			// once.
			mIsRecording = false;
			semaphoreP("stop start.");
			_stopAudioRecorder();
		} else {
			Log.w(TAG, "AudioRecorder has been stopped!");
		}
		mLock.unlock();
	}

	public void release() {
		Log.i(TAG, "release");
		// A second call finds nothing recording and both handles null, and shutting down an
		// already shut-down pool has no further effect.
		stop();
		_releaseAudioRecorder();
		mPool.shutdown();
	}

	private void _newAudioRecorder() {

		// Makes up to 1 + AUDIORECORD_RETRY_TIMES = 5 attempts 40 ms apart; a null AudioRecord
		// counts as failure 70901. After the last failure the listener gets onException and the
		// method returns before the pool is created.
		int retryCount = 0;
		while (true) {
			try {
				mRecorder = AudioRecordHelper
						.createAudioRecord(audioSampleRate);
				Log.d(TAG, "new Instance end, recorder = " + mRecorder);
				if (mRecorder == null) {
					throw new AIError(70901, "无法获取录音设备!");
				}
				Context context = (QuavaDorApplication
						.getApplicatonContext());
				// Echo cancellation is attached only when the preference asks for it and the
				// platform offers it; a failed enable is only logged and recording goes on without
				// it.
				if (AiServerPrefHelper.getAecState(context)) {
					Log.d(TAG, "recorder.new() retry count: " + retryCount);
					if (AcousticEchoCanceler.isAvailable()) {
						mAEC = AcousticEchoCanceler.create(mRecorder
								.getAudioSessionId());
						if (mAEC != null) {
							if (mAEC.setEnabled(true) == AudioEffect.SUCCESS) {
								Log.w(TAG, "AEC open, sessionID = " + mRecorder.getAudioSessionId());
							} else {
								Log.w(TAG, "AEC open .... failed , sessionID = "+ mRecorder.getAudioSessionId());
							}
						}
					} else {
						Log.w(TAG,"AEC open .... failed  ... AcousticEchoCanceler not available");
					}
				}
			} catch (AIError e) {
				// 出现错误时尝试重新申请audio record
				e.printStackTrace();
				if (retryCount < AUDIORECORD_RETRY_TIMES) {
					// sleep 40ms before retry
					try {
						Thread.sleep(40);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					retryCount++;
					continue;
				}
				if (mAIRecordListener != null) {
					mAIRecordListener.onException(e);
				}
				return;
			}
			// One thread, so at most one read task runs at a time.
			mPool = Executors.newFixedThreadPool(1);
			return;
		}
	}

	private boolean _startAudioRecorder() {
		// Same retry pattern as creation, 5 attempts 40 ms apart. A device not reporting
		// RECORDSTATE_RECORDING after startRecording() counts as failure 70903. onRecordStarted
		// fires inside the attempt, which is why start() sets mSessionId first.
		int retryCount = 0;
		while (true) {
			try {
				Log.d(TAG, "recorder.startRecording()");
				// 等待录音设备可用
				if (mRecorder == null) {
					throw new AIError(70901, "无法获取录音设备!");
				}
				mRecorder.startRecording();
				if (mRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
					throw new AIError(70903,
							"录音失败!");
				}
				if (mAIRecordListener != null) {
					mAIRecordListener.onRecordStarted(mSessionId);
					Log.d(TAG, "recorder.start() retry count: "
							+ retryCount);
				}
			} catch (AIError e) {
				// 出现错误时尝试重新申请audio record
				e.printStackTrace();
				if (retryCount < AUDIORECORD_RETRY_TIMES) {
					// sleep 40ms before retry
					try {
						Thread.sleep(40);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					retryCount++;
					continue;
				}
				if (mAIRecordListener != null) {
					mAIRecordListener.onException(e);
				}
				return false;
			}
			return true;
		}
	}

	private void _stopAudioRecorder() {
		Log.d(TAG, "AudioRecord.stop() before");
		// Reached only after the read loop released its permit, so no read is in progress on the
		// device.
		mRecorder.stop();
		cancelReadRecorderDataRunnable();
		Log.d(TAG, "AudioRecord.stop() end");
		if (mAIRecordListener != null) {
			mAIRecordListener.onRecordStopped(mSessionId);
		}
	}

	private void _releaseAudioRecorder() {
		// The effect is released before the recorder whose session it is bound to; both fields are
		// nulled so a second call skips them.
		if (mAEC != null) {
			mAEC.release();
			mAEC = null;
		}
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		Log.d(TAG, "Release AIAudioRecord, AudioRecord = " + "null");
	}

	/**
	 * Carries the session id fixed at submit time, so every buffer it delivers is tagged with that
	 * session even after mSessionId changes.
	 */
	class ReadRecorderDataTask implements Runnable {
		private long sessionId = 0;

		public ReadRecorderDataTask(long sessionId) {
			this.sessionId = sessionId;
		}

		@Override
		public void run() {
			Log.d(TAG, "Read Buffer Task run...");
			readDataFromSoloAudioRecorderInloop(sessionId);
			Log.d(TAG, "Read Buffer Task end...");
		}
	}

	/**
	 * 录音重试次数
	 */
	private static final int AUDIORECORD_RETRY_TIMES = 4;

	private void readDataFromSoloAudioRecorderInloop(long sessionId) {
		AIError err = null;
		// One read covers one interval: with one channel, a sample rate value of 16000 and 100 ms,
		// 16000*1*2*100/1000 = 3200 bytes.
		int bufferSize = AudioRecordHelper.calcReadBufferSize(audioSampleRate,
				intervalTime);
		byte[] buffer = new byte[bufferSize];
		long recordSize = 0;
		// Zero when maxRecordSec is 0, which disables the limit. For 10 s at the settings above it
		// is 320000, so the hundredth 3200-byte read reaches it and raises 70905 before that
		// buffer is delivered.
		long totalSize = calcAudioSize(maxRecordSec);
		// A private monitor nobody notifies, so the wait below acts as a timed pause.
		Integer lock = new Integer(1);

		Log.d(TAG, "MAX Record Size: " + totalSize);
		try {
			Log.d(TAG, "AIAudioRecord.read()...");
			while (mIsRecording) {
				int size = mRecorder.read(buffer, 0, bufferSize);

				// Bytes count toward the limit only when a listener is set.
				if (size > 0 && (null != mAIRecordListener)) {
					recordSize += size;
					if (totalSize > 0 && recordSize >= totalSize) {
						throw new AIError(70905,
								"音频时长超出阈值");
					}
					// buffer is reused for every read, so a listener must use or copy the bytes
					// before onBufferReceived returns.
					mAIRecordListener.onBufferReceived(sessionId, buffer, size);
				}
				try {
					synchronized (lock) {
						// Pauses intervalTime - 10 ms, 90 ms at the default; intervalTime must
						// exceed 10, since wait(0) has no timeout and a negative value throws
						// IllegalArgumentException.
						lock.wait(intervalTime - 10);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} catch (AIError e) {
			// The loop ends with mIsRecording still true, so start() returns -1 until stop() is
			// called.
			err = e;
			if (mAIRecordListener != null) {
				if (err != null) {
					mAIRecordListener.onException(err);
				} else {
					mAIRecordListener.onException(new AIError(
							70903, "录音失败!"));
				}
			}
			err.printStackTrace();
		} finally {
			// Released on every exit, including an unchecked exception from read or a listener, so
			// stop() does not wait on a loop that has ended.
			semaphoreV("stop end.");
		}

	}

	/**
	 * Byte size of each buffer the read loop delivers, computed the same way.
	 */
	public int getReadBufferSize() {
		return AudioRecordHelper.calcReadBufferSize(audioSampleRate,
				intervalTime);
	}

	public AISampleRate getSampleRate() {
		return audioSampleRate;
	}

	/**
	 * A count, 1 or 2, not the AudioFormat channel mask.
	 */
	public int getAudioChannel() {
		return audio_channel_num;
	}

	/**
	 * The AudioFormat encoding constant, not a byte count.
	 */
	public int getAudioEncoding() {
		return audio_encoding;
	}

	/**
	 * 计算指定时长的录音数据大小
	 * 
	 * @param recordSec
	 * @return
	 */
	private long calcAudioSize(int recordSec) {
		// ENCODING_PCM_16BIT has value 2, equal to the bytes per 16-bit sample: 1 channel * 16000
		// * 2 * 10 s = 320000.
		return audio_channel_num * audioSampleRate.getValue()
				* audio_encoding * recordSec;
	}

	private static class AudioRecordHelper {
		private static int calcMinBufferSize(AISampleRate sampleRate) {
			int rt = sampleRate.getValue();
			// Starts from one second of audio. If the platform minimum is larger, the size is
			// quadrupled, then raised to twice the minimum if still below it, or doubled once if
			// below twice the minimum: 32000 with minimum 70000 gives 128000, below 140000, so
			// 256000. A negative error code from getMinBufferSize is below the start value, which
			// is then kept.
			int bufferSize = rt * audio_channel_num * audio_encoding;
			int minBufferSize = AudioRecord.getMinBufferSize(rt,
					AUDIO_CHANNEL, audio_encoding);
			if (minBufferSize > bufferSize) {
				bufferSize = bufferSize * 4;
				if (bufferSize < minBufferSize) {
					bufferSize = minBufferSize * 2;
				} else if (bufferSize < minBufferSize * 2) {
					bufferSize = bufferSize * 2;
				}
			}
			Log.d(TAG, "[MinBufferSize = " + minBufferSize + ", BufferSize = "
					+ bufferSize + "]");
			return bufferSize;
		}

		public static int calcReadBufferSize(AISampleRate sampleRate,
				int intervalTime) {
			int rt = sampleRate.getValue();
			Integer rBufSize = null;
			rBufSize = (rt * audio_channel_num * audio_encoding * intervalTime / 1000);
			// Rounds down to a multiple of 64 bytes: 35 ms at 16000 mono gives 1120, trimmed to
			// 1088.
			rBufSize = rBufSize - rBufSize % 64;
			Log.d(TAG, "[SampleRate = " + rt + ", ReadBufferSize = " + rBufSize
					+ "]");
			return rBufSize;
		}

		/**
		 * 初始化AudioRecord
		 * 
		 * @param sampleRate
		 *            采样率
		 */
		public static AudioRecord createAudioRecord(AISampleRate sampleRate) {
			Integer bufferSize = calcMinBufferSize(sampleRate);
			Log.d(TAG, "recorder.new()");
			Context context = (QuavaDorApplication
					.getApplicatonContext());
			android.util.Log.e(TAG,"new newInstance: -- ace:"+AiServerPrefHelper.getAecState(context));
			// The preference picks the source: MIC when echo cancellation is off,
			// VOICE_COMMUNICATION when on.
			if (!AiServerPrefHelper.getAecState(context)) {
				audio_source = MediaRecorder.AudioSource.MIC;
			} else {
				audio_source = AUDIO_SOURCE;
			}

			AudioRecord mRecord = null;
			try {
				mRecord = new AudioRecord(audio_source, sampleRate.getValue(), AUDIO_CHANNEL, audio_encoding, bufferSize);
			} catch (RuntimeException e) {
				mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate.getValue(), AUDIO_CHANNEL, audio_encoding, bufferSize);

			}

			// Returns null instead of an uninitialised recorder; _newAudioRecorder treats that as
			// error 70901 and retries.
			if (mRecord.getState() != AudioRecord.STATE_INITIALIZED) { // 录音设备无法被初始化
				mRecord = null;
			}
			return mRecord;
		}

	}

	private void semaphoreP(String value) {
		try {
			// Blocks stop() until the read loop releases its permit.
			mSemaphore.acquire();
			Log.i("SpeechEngine", "Semaphore acquire : " + value);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void semaphoreV(String value) {

		mSemaphore.release();
		Log.i("SpeechEngine", "Semaphore release : " + value);
	}

	public static long generateSessionId() {
		return Util.generateRandom(10);
	}

}
