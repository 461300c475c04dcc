/*
 * Exercises recorder lifecycles on a device: AIAudioRecorder directly, and AIAudioRecorderProxy
 * through create, startRecorder, stopRecorder and releaseRecorder. The listeners only log and no
 * test asserts, so a test fails only if a call throws. Sleeps let the read loop deliver buffers
 * before the next call. Repeated or out-of-order calls check that double start, stop and release
 * do not throw.
 */
package com.quavador.audio;

import android.test.AndroidTestCase;

import com.quavador.AIError;
import com.quavador.common.Log;

public class AIAudioRecorderTest extends AndroidTestCase {
	public static final String TAG = "AIAudioRecorderTest";

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * Both listeners log the same text under the same tag, so logs do not show which instance got
	 * a callback; they differ only as objects.
	 */
	private AIRecordListener mListener = new AIRecordListener() {

		@Override
		public void onRecordStopped(long sessionId) {
			Log.d(TAG, "onRecorderStop:" + sessionId);
		}

		@Override
		public void onRecordStarted(long sessionId) {
			Log.d(TAG, "onRecorderStarted:" + sessionId);
		}

		@Override
		public void onRecordReleased() {
			Log.d(TAG, "onRecorderReleased");
		}

		@Override
		public void onException(AIError error) {
			Log.w(TAG, "err:" + error.toString());
		}

		@Override
		public void onBufferReceived(long sessionId, byte[] buffer, int size) {
			Log.d(TAG, "sessionId:" + sessionId + ",  size:" + size);
		}
	};

	private AIRecordListener mListener1 = new AIRecordListener() {

		@Override
		public void onRecordStopped(long sessionId) {
			Log.d(TAG, "onRecorderStop:" + sessionId);
		}

		@Override
		public void onRecordStarted(long sessionId) {
			Log.d(TAG, "onRecorderStarted:" + sessionId);
		}

		@Override
		public void onRecordReleased() {
			Log.d(TAG, "onRecorderReleased");
		}

		@Override
		public void onException(AIError error) {
			Log.w(TAG, "err:" + error.toString());
		}

		@Override
		public void onBufferReceived(long sessionId, byte[] buffer, int size) {
			Log.d(TAG, "sessionId:" + sessionId + ",  size:" + size);
		}
	};

	/**
	 * About 3 s of recording; with the 100 ms default, each delivered buffer is logged with its
	 * size.
	 */
	public void testOneAudioRecorder() {
		AIAudioRecorder recorder = new AIAudioRecorder(mListener);
		recorder.start(mListener);
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		recorder.stop();
		recorder.release();
	}

	/**
	 * The second start() finds the recorder running, returns -1 and submits no second read task.
	 */
	public void testDoubleStart() {
		AIAudioRecorder recorder = new AIAudioRecorder(mListener);
		recorder.start(mListener);
		recorder.start(mListener);
		recorder.stop();
		recorder.release();
	}

	/**
	 * The second stop() finds nothing recording and only logs.
	 */
	public void testDoubleStop() {
		AIAudioRecorder recorder = new AIAudioRecorder(mListener);
		recorder.start(mListener);
		recorder.stop();
		recorder.stop();
		recorder.release();
	}

	/**
	 * release() itself calls stop(), so after the explicit stop() that inner call only logs; the
	 * second release() also finds the recorder already null.
	 */
	public void testDoubleRelease() {
		AIAudioRecorder recorder = new AIAudioRecorder(mListener);
		recorder.start(mListener);
		recorder.stop();
		recorder.release();
		recorder.release();
	}

	/**
	 * Same sequence as testOneAudioRecorder, through the proxy.
	 */
	public void testOneProxy() {
		AIAudioRecorderProxy recorderProxy = AIAudioRecorderProxy.create(mListener);
		recorderProxy.startRecorder(mListener);
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		recorderProxy.stopRecorder();
		recorderProxy.releaseRecorder();
	}

	/**
	 * Two proxies started one after the other, the first stopped before the second starts; the
	 * second is released without a stop.
	 */
	public void testMultiProxy() {
		AIAudioRecorderProxy recorderProxy = AIAudioRecorderProxy.create(mListener);
		AIAudioRecorderProxy recorderProxy1 = AIAudioRecorderProxy.create(mListener);
		recorderProxy.startRecorder(mListener);
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		recorderProxy.stopRecorder();
		recorderProxy1.startRecorder(mListener);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		recorderProxy1.releaseRecorder();
		recorderProxy.releaseRecorder();
	}

	/**
	 * Released while still started, then released again.
	 */
	public void testProxyDoubleRelease() {
		AIAudioRecorderProxy recorderProxy = AIAudioRecorderProxy.create(mListener);
		recorderProxy.startRecorder(mListener);
		recorderProxy.releaseRecorder();
		recorderProxy.releaseRecorder();
	}

	/**
	 * The second proxy is started while the first still records, and the first is stopped
	 * afterwards.
	 */
	public void testMultiProxyInvalidStart() {
		AIAudioRecorderProxy recorderProxy = AIAudioRecorderProxy.create(mListener);
		AIAudioRecorderProxy recorderProxy1 = AIAudioRecorderProxy.create(mListener);
		recorderProxy.startRecorder(mListener);
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		recorderProxy1.startRecorder(mListener);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		recorderProxy.stopRecorder();
		recorderProxy1.releaseRecorder();
		recorderProxy.releaseRecorder();
	}

	/**
	 * Repeated startRecorder calls on a proxy that is already recording, then one stop.
	 */
	public void testOneProxyMultiStart() {
		AIAudioRecorderProxy recorderProxy = AIAudioRecorderProxy.create(mListener);
		recorderProxy.startRecorder(mListener);
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		recorderProxy.startRecorder(mListener);
		recorderProxy.startRecorder(mListener);
		recorderProxy.stopRecorder();
		recorderProxy.releaseRecorder();
	}

	/**
	 * Like testMultiProxy, but each proxy has its own listener and the recording lasts only 1 s.
	 */
	public void testMultiListenerSwitch() {
		AIAudioRecorderProxy recorderProxy = AIAudioRecorderProxy.create(mListener);
		AIAudioRecorderProxy recorderProxy1 = AIAudioRecorderProxy.create(mListener1);
		
		recorderProxy.startRecorder(mListener);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		recorderProxy.stopRecorder();
		recorderProxy1.startRecorder(mListener1);
		recorderProxy1.releaseRecorder();
		recorderProxy.releaseRecorder();
	}

	/**
	 * Releases a proxy before creating and starting another with a different listener.
	 */
	public void testOneReleaseOneCreate() {
		AIAudioRecorderProxy recorderProxy = AIAudioRecorderProxy.create(mListener);
		recorderProxy.releaseRecorder();
		AIAudioRecorderProxy recorderProxy1 = AIAudioRecorderProxy.create(mListener1);
		recorderProxy1.startRecorder(mListener1);
		recorderProxy1.releaseRecorder();
	}

}
