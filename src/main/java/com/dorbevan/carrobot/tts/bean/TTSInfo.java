/*
 * Holds one text-to-speech job: the text to speak, an optional SDS task, an optional completion
 * listener, a type whose number is its priority, and a play state. Each subclass shown sets the
 * type in its own constructor after calling super, so the type is null until then. The state
 * starts at STATE_IDLE, callers move it with setState, and isIdle, isPlaying and isCompleted read
 * it back.
 */
package com.dorbevan.carrobot.tts.bean;

import com.dorbevan.carrobot.sds.task.SdsTask;

/** 语音播报任务
 * 
 */
public abstract class TTSInfo {

	public static interface Listener {
		public void onError();

		public void onComplete();
	}

	public enum TTSType {

		CommType(1), // 通用
		NaviType(2), // 导航
		EDogType(3), // 电子狗
		WeChatType(4), // 微信
		FmType(5), // 电台
		TipType(6), // 无SDS任务的TTS播放
		AlarmType(7), // 闹钟
		MaxType(200); // 最高优先级

		private int priority;

		private TTSType(int priority) {
			this.priority = priority;
		}

		public int getPriority() {
			return priority;
		}

		/**
		 * Changes the priority of the enum constant itself, so the new value is seen by every task
		 * of that type and by getTTSType and isSupportedPriority.
		 */
		public void setPriority(int priority) {
			this.priority = priority;
		}

		/**
		 * Returns the first constant whose current priority equals the argument, or null if none
		 * does; with the default values 5 gives FmType and 8 gives null.
		 */
		public static TTSType getTTSType(int priority) {
			for (TTSType type : values()) {
				if (type.getPriority() == priority) {
					return type;
				}
			}
			return null;
		}

	}

	/**
	 * 任务执行状态
	 */
	public final static int STATE_IDLE = 0;
	public final static int STATE_ING = 1;
	public final static int STATE_DONE = 3;
	
	/**
	 * Holds one of the STATE_ constants; setState does not check the value, so any other number
	 * makes isIdle, isPlaying and isCompleted all return false.
	 */
	private int state;

	private SdsTask task;
	private String refText;
	private Listener listener;

	private TTSType type;

	/**
	 * The types that isSupportedPriority accepts; with the default priorities these are 4, 5 and
	 * 7.
	 */
	public final static TTSType[] supportedTypes = { TTSType.WeChatType, TTSType.FmType, TTSType.AlarmType };

	/**
	 * Compares against the current priority of each listed type, so a setPriority call on one of
	 * them changes which numbers pass.
	 */
	public static boolean isSupportedPriority(int priority) {
		for (TTSType type : supportedTypes) {
			if (type.getPriority() == priority) {
				return true;
			}
		}
		return false;
	}

	public TTSInfo(SdsTask task, String refText, Listener listener) {
		state = STATE_IDLE;
		setTask(task);
		setRefText(refText);
		this.listener = listener;
	}

	public boolean isIdle() {
		return state == STATE_IDLE;
	}

	public boolean isPlaying() {
		return state == STATE_ING;
	}

	public boolean isCompleted() {
		return state == STATE_DONE;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getRefText() {
		return refText;
	}

	public void setRefText(String refText) {
		this.refText = refText;
	}

	public TTSType getType() {
		return type;
	}

	public void setType(TTSType type) {
		this.type = type;
	}

	public SdsTask getTask() {
		return task;
	}

	public void setTask(SdsTask task) {
		this.task = task;
	}

	public Listener getListener() {
		return listener;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public String toString() {
		return "[type:" + type + " ,refText:" + refText + " ,listener:" + listener + "]";
	}

}
