/*
 * Lazily created singleton that records OBD realtime data. It submits a log body at most once
 * every five seconds and writes every sample to the local log as one labelled line. The throttle
 * time is kept in instance state.
 */
package com.dorbevan.carrobot.amap;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.aicar.obd.data.AIObdRealtimeData;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.log.LogManager;
import com.dorbevan.carrobot.log.obd.RtLogBody;

public class ObdManager {
	private long lastLogTime = 0;
	private ObdManager() {
		
	}
	
	public static ObdManager getInstance() {
		if (instance == null) {
			synchronized (ObdManager.class) {
				if (instance == null) {
					instance = new ObdManager();
				}
			}
		}
		return instance;
	}

	private static volatile ObdManager instance = null;

	public void logRealtimeData(AIObdRealtimeData data) {
		// lastLogTime starts at 0, so the first sample is always submitted. After that, a sample
		// that arrives 4 s after the last submission is only logged locally, not submitted.
		if (System.currentTimeMillis() - lastLogTime > 5000) {
			lastLogTime = System.currentTimeMillis();
			RtLogBody log = new RtLogBody(LauncherApplication.getContext());
			log.msg = data.message;
			LogManager.getInstance().submitLog(log);
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("电瓶电压:").append(data.obdBattery);
		sb.append("\t,发动机转速:").append(data.obdRotateSpeed);
		sb.append("\t,车速(km/h):").append(data.obdSpeed);
		
		sb.append("\t,节气门开度(%):").append(data.obdThrottleOpenRatio);
		sb.append("\t,发动机负荷(%):").append(data.obdEngineLoadRatio);
		sb.append("\t,冷却液温度(°C):").append(data.obdCoolantTemprature);
		sb.append("\t,瞬时油耗(L/h 或 L/100km):").append(data.obdRealtimeFuelConsume);
		sb.append("\t,平均油耗(L/100km):").append(data.obdAverageFuelConsume);
		sb.append("\t,本次行驶里程:").append(data.obdDrivingRange);	
		sb.append("\t,总里程km:").append(data.obdTotalDrivingRange);
		
		sb.append("\t,本次耗油量L:").append(data.obdFuelConsume);
		sb.append("\t,累计耗油量:").append(data.obdTotalFuelConsume);
		sb.append("\t,当前故障码数量:").append(data.obdErrorCount);
		
		// Logged at RELEASE level for every sample, whatever the throttle above decided.
		AILog.d("ObdManager", "OBD Data : " + sb.toString(), LogLevel.RELEASE);
	}
}
