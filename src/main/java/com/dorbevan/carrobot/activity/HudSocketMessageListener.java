/*
 * Receives HUD socket messages and turns them into app state. OBD lines (types 2 and 3) update
 * StatusModel's speed, engine speed, fuel values or trouble codes. JSON replies (type 1) answer
 * the requests MainActivity sends after connecting and are stored in preferences or on the
 * activity. OBD presence is tracked by a heartbeat: the first realtime line marks OBD connected
 * and starts HeartBeatTimer, and every realtime line refreshes lastHeartbeatTime. The timer marks
 * OBD disconnected and removes itself once lines stop for over 10 seconds, so the next realtime
 * line starts a fresh one.
 */
package com.dorbevan.carrobot.activity;

import android.text.TextUtils;

import com.carrobot.android.socketconnect.listener.SocketMessageListener;
import com.carrobot.android.socketconnect.timer.BaseTimerTask;
import com.dorbevan.aibase.AiBasePrefHelper;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aicar.obd.data.AIObdRealtimeData;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.amap.LocationManager2;
import com.dorbevan.carrobot.amap.ObdManager;
import com.dorbevan.carrobot.model.StatusModel;
import com.dorbevan.util.PrefHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A new instance is made each time MainActivity.initSocketConnection runs, so the heartbeat and
 * throttling timestamps belong to that socket setup.
 */
class HudSocketMessageListener implements SocketMessageListener {
	/**
	 * Marks OBD as disconnected when no OBD data arrived for more than 10 seconds.
	 */
	class HeartBeatTimer extends BaseTimerTask {

		public HeartBeatTimer() {
			// Starting the clock at construction gives a new timer a full 10 seconds before it can
			// time out, even when lastHeartbeatTime still holds an old value.
			lastHeartbeatTime = System.currentTimeMillis();
		}

		@Override
		public void onTimerEnd() {
		}

		@Override
		public void onTimerTick() {
			// Example: a last line at 1,000 ms and a tick at 11,500 ms gives 10,500 > 10,000, so
			// OBD is marked disconnected; a tick at 11,000 gives exactly 10,000 and does not.
			long duration = System.currentTimeMillis() - lastHeartbeatTime;
			if (duration > 10000) {
				StatusModel.getInstance().setObdConnected(false);

				// deactivate timer
				if (heartBeatTimer != null) {
					heartBeatTimer.cancel();
					// Clearing the field lets the next $OBD-RT line in onMessageReceived see null,
					// set OBD connected again and start a new timer.
					heartBeatTimer = null;
				}
			}

			AILog.d("MainActivity", "check obd heart timer duration:" + duration + ",heartBreakTimer:" + heartBeatTimer);
		}
	}

	/**
	 * Time of the most recent $OBD-RT line; written by onMessageReceived and read by each timer
	 * tick.
	 */
	private long lastHeartbeatTime;
	private HeartBeatTimer heartBeatTimer;
	/**
	 * Starts at zero, so the first realtime line after construction is always logged.
	 */
	private long lastObdReportTime;
	/**
	 * Used for its appContext when storing the MAC address and for its miniRomVersion field on a
	 * version reply.
	 */
	final MainActivity mainActivity;

	HudSocketMessageListener(MainActivity activity)
    {
		super();
        mainActivity = activity;
    }

	@Override
	public void onMessageReceived(int type, String message) {
		AILog.d("MainActivity", "onMessageReceived type:" + type + ",message:" + message);
		switch (type) {
		// types 2 and 3 carry OBD data, type 1 carries JSON replies
		case 2:
		case 3:
			// Lines that are empty, lack the leading $ or are shorter than 5 characters are
			// dropped for both OBD types.
			if (isValidMessage(message)) {
				if (message.startsWith("$OBD-RT")) {
					AIObdRealtimeData data = new AIObdRealtimeData();
					data.fromMessage(message);
					// Limits ObdManager logging to one realtime sample per 30 seconds; lines in
					// between still update StatusModel.
					if (System.currentTimeMillis() - lastObdReportTime > 30 * 1000) {
						lastObdReportTime = System.currentTimeMillis();
						ObdManager.getInstance().logRealtimeData(data);
					}
					if (heartBeatTimer == null) {
						// supported obd
						StatusModel.getInstance().setObdConnected(true);

						// start obd heart beat timer for timeout case to disable obd activation
						heartBeatTimer = new HeartBeatTimer();
						heartBeatTimer.start(-1, 1000);
					}
					// The raw OBD speed goes through LocationManager2's calibration before it
					// reaches StatusModel.
					StatusModel.getInstance().setObdSpeed((float) LocationManager2.getInstance().calibrateSpeed(
							data.obdSpeed));
					StatusModel.getInstance().setRotateSpeed(data.obdRotateSpeed);
					StatusModel.getInstance().setOilWear(data.obdFuelConsume);
					StatusModel.getInstance().setOilWearRate(data.obdAverageFuelConsume);

					// This refresh must happen on every realtime line; without it the running
					// timer would time out 10 seconds after the first line.
					lastHeartbeatTime = System.currentTimeMillis();
				} else if (message.startsWith("$OBD-DTC")) {
					// the trouble codes the car reports, none when the fault is gone
					String[] codes = message.split(",");
					// Example: "$OBD-DTC,P0101,P0300" splits into three parts and passes [P0101,
					// P0300]; "$OBD-DTC" or "$OBD-DTC," leaves one part (split drops trailing
					// empty strings) and passes null, which clears the errors.
					StatusModel.getInstance().setObdErrors(codes.length > 1 ? java.util.Arrays.copyOfRange(codes, 1, codes.length) : null);
				}
			}
			break;
		case 1:
		    try
		    {
		        // Text that is not valid JSON throws JSONException, which is printed and ignored.
		        // A missing msg field gives an empty string, which matches no branch.
		        JSONObject jsonInfo = new JSONObject(message);
                String miniVersion = jsonInfo.optString("msg");
                if (miniVersion.equalsIgnoreCase("macAddr"))
                {
                    String cMacAddr = jsonInfo.optString("data");
                    if (!TextUtils.isEmpty(cMacAddr))
                    {
                        AiBasePrefHelper.setCMacAddr(mainActivity.appContext, cMacAddr);
                    }
                    AILog.d("MainActivity", "cmac:" + cMacAddr);
                }
                else if (miniVersion.equalsIgnoreCase("getbrightlevel"))
                {
                    int brightnessData = jsonInfo.optInt("data");
                    int brightLevel = 0;
                    if(brightnessData>0)
                    {
                        // Clamps to 0..5 before the +1 offset: data -2 stores 1, data 3 stores 4,
                        // data 7 stores 6.
                        brightLevel = brightnessData<5?brightnessData:5;
                    }
                    PrefHelper.setBrightLevelOfDay(LauncherApplication.getContext(),(brightLevel + 1));
                    AILog.d("MainActivity", "brightLevel:" + brightLevel);
                }
                else if (miniVersion.equalsIgnoreCase("version"))
                {
                    String miniRomVersion = jsonInfo.optString("data");
                    if (!TextUtils.isEmpty(miniRomVersion))
                    {
                        PrefHelper.setMiniRomVersion(LauncherApplication.getContext(), miniRomVersion);
                        // Also kept on the activity, where mainHandler's message 2 compares it
                        // with the latest ROM version.
                        mainActivity.miniRomVersion = miniRomVersion;
                    }
                    AILog.d("MainActivity", "miniVersion:" + mainActivity.miniRomVersion);
                }
                else if (miniVersion.equalsIgnoreCase("getatacct"))
                {
                    String atacctValue = jsonInfo.optString("data");
                    if (!TextUtils.isEmpty(atacctValue))
                    {
                        PrefHelper.setAtacctData(LauncherApplication.getContext(), atacctValue);
                    }
                    AILog.d("MainActivity", "atacctValue:" + atacctValue);
                }
                else if (miniVersion.equalsIgnoreCase("getspeedfactor"))
                {
                    String speedFactor = jsonInfo.optString("data");
                    // Example: "1.05 2" stores speed ratio 1.05 and fixed ratio 2. "1.05  2" (two
                    // spaces) splits into [1.05, "", 2]; Float.valueOf("") throws, which is
                    // caught, so nothing is stored.
                    if (speedFactor.contains(" "))
                    {
                        String[] factor = speedFactor.split(" ");
                        if(factor!=null&&factor.length>=2)
                        {
                            try
                            {
                                float speedRatio = Float.valueOf(factor[0]);
                                float fixedRatio = Float.valueOf(factor[1]);
                                PrefHelper.setVehicleRatios(LauncherApplication.getContext(), speedRatio, fixedRatio);
                                AILog.d("MainActivity", "factor[1]:" + factor[0]+",factor[1]:"+factor[1]);
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                    AILog.d("MainActivity", "speedFactor:" + speedFactor);
                }
			    else if (miniVersion.equalsIgnoreCase("setbrightlevel"))
                {
                    String bright = jsonInfo.optString("data");
                    int brightnessValue = jsonInfo.optInt("value");
                    // Only an "ok" acknowledgement stores the level, using the same +1 offset as
                    // the getbrightlevel reply.
                    if("ok".equals(bright)){
                        PrefHelper.setBrightLevelOfDay(LauncherApplication.getContext(),(brightnessValue+1));
                    }
                    AILog.d("MainActivity", "setbrightData:" + bright);
                }
		    }
		    catch (JSONException e)
		    {
		        e.printStackTrace();
		    }
			break;
		}
	}

	private boolean isValidMessage(String message) {
		// Example: "$OBD" (4 characters) fails and "$OBD-RT,..." passes; the prefix checks in
		// onMessageReceived then choose the kind of line.
		return !TextUtils.isEmpty(message) && message.startsWith("$")
				&& message.length() >= 5;
	}

}
