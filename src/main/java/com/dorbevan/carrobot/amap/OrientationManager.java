/*
 * Lazily created singleton that turns sensor events into azimuth, pitch and roll in degrees and
 * hands them to registered listeners. Mode 0 fuses accelerometer and magnetometer readings into a
 * rotation matrix, then remaps, smooths and converts it. Any other mode reads the orientation
 * sensor directly and shifts its azimuth by 90 degrees. startListening picks the mode and
 * registers; stopListening unregisters the sensors for the current mode and resets the mode to 0,
 * so calls must be paired.
 */
package com.dorbevan.carrobot.amap;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.WindowManager;

import com.dorbevan.carrobot.LauncherApplication;

import java.util.HashSet;
import java.util.Set;

public class OrientationManager implements SensorEventListener {
	private Context context;
	private boolean registered;
	/**
	 * 0 selects accelerometer plus magnetometer fusion; any other value selects the orientation
	 * sensor.
	 */
	private int sensorMode = 0;
	private SensorManager sensorManager;
	
	private int orientation;
	private float azimuth = 0.0f;
	
	private boolean firstReading = false;

	private volatile static OrientationManager instance = null;
	private Set<OrientationListener> listeners;

	private OrientationManager() {
		try {
			sensorManager = (SensorManager) LauncherApplication.getContext().getSystemService(
					Context.SENSOR_SERVICE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		context = LauncherApplication.getContext();
		orientation = context.getResources().getConfiguration().orientation;
		listeners = new HashSet<OrientationListener>();
	}

	public static OrientationManager getInstance() {
		if (instance == null) {
			synchronized (OrientationManager.class) {
				if (instance == null) {
					instance = new OrientationManager();
				}
			}
		}
		return instance;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		return;
	}
	
	private float radiansToDegrees(float angrad) {
        return (float) Math.toDegrees(angrad);
	}
	
	public void notifyListeners(float azimuth, float outputYDegrees, float outputZDegrees) {
		for (OrientationListener listener : listeners) {
			listener.onOrientationChanged(azimuth, outputYDegrees, outputZDegrees);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (sensorManager == null) {
			return;
		}

		// Events that arrive after stopListening are ignored.
		if (!registered) {
			return;
		}

		if(sensorMode == 1){
			float outputXDegrees = event.values[0];
			float outputYDegrees = event.values[1];
			float outputZDegrees = event.values[2];
			
			switch (event.sensor.getType()) {
			case Sensor.TYPE_ORIENTATION:

				WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				windowManager.getDefaultDisplay().getRotation();
				
				// Only the first reading after a start is checked: if its azimuth is exactly 0 it
				// is dropped, while later zeros pass.
				if (!firstReading) {
					firstReading = true;
					if(outputXDegrees==0){
						return;
					}
				}
				// Azimuth becomes (360 + x) % 360 + 90, so x = 350 gives 440 and x = 10 gives 100;
				// the value is also kept in the azimuth field.
				notifyListeners(azimuth = (360+outputXDegrees)%360+90, outputYDegrees, outputZDegrees);
				break;
			}
		}else{
			switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				gravity = event.values.clone();
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				geomagnetic = event.values.clone();
				hasGeomagnetic = true;
				break;
			default:
				break;
			}
			
			// 磁场和重力
			if (gravity != null && geomagnetic != null && hasGeomagnetic) {
				// Clearing the flag means the matrix is recomputed only once per new magnetometer
				// reading, while accelerometer events just refresh gravity.
				hasGeomagnetic = false;
				SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic);
				
				SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y,
						SensorManager.AXIS_MINUS_X, remappedMatrix);
				
				// Each element is smoothed on its own. k is the absolute change, raised to at
				// least 0.005; a change above 2 jumps straight to the new value. Otherwise (new*k
				// + old*(2-k))/2 follows large changes faster, so new 0.5 and old 0.3 give k 0.2
				// and (0.1 + 0.54) / 2 = 0.32.
				float k;
				for (int i = 0; i < 16; i++) {
					k = remappedMatrix[i] - smoothedMatrix[i];
					if (!(k > 0)) {
						k = -k;
					}
					if (0.005f > k) {
						k = 0.005f;
					}
					if (k > 2.0f) {
						smoothedMatrix[i] = remappedMatrix[i];
					} else {
						smoothedMatrix[i] = (remappedMatrix[i] * k + smoothedMatrix[i] * (2.0f - k)) / 2.0f;
					}
				}

				SensorManager.remapCoordinateSystem(smoothedMatrix, SensorManager.AXIS_X,
						SensorManager.AXIS_Z, orientationMatrix);
				
				SensorManager.getOrientation(orientationMatrix, orientationAngles);
				
				// getOrientation returns radians. All three angles become degrees, and pitch is
				// shifted by a further -90, so a computed 30 degrees is reported as -60.
				orientationAngles[0] = radiansToDegrees(orientationAngles[0]);
				orientationAngles[1] = -90+radiansToDegrees(orientationAngles[1]);
				orientationAngles[2] = radiansToDegrees(orientationAngles[2]);
				
				notifyListeners(orientationAngles[0], orientationAngles[1], orientationAngles[2]);
			}
		}
	}

	private float[] gravity;
	private float[] geomagnetic;
	private boolean hasGeomagnetic;
	/**
	 * Running smoothed matrix, carried across events; stopListening does not reset it.
	 */
	public float[] smoothedMatrix = new float[] { 1065353216, 0, 0, 0, 0, 1065353216, 0, 0, 0, 0, 1065353216, 0, 0, 0, 0, 1065353216 };
	float[] rotationMatrix = new float[] { 1065353216, 0, 0, 0, 0, 1065353216, 0, 0, 0, 0, 1065353216, 0, 0, 0, 0, 1065353216 };
	float[] remappedMatrix = new float[16];
	public float[] orientationMatrix = new float[16];
	float[] inclinationMatrix = new float[16];
	float[] orientationAngles = new float[3];
	
	/**
	 * Ignored while already registered or when no SensorManager was obtained. Mode 0 uses the game
	 * sensor rate, and other modes use the normal rate.
	 */
	public void startListening(int mode) {
		if (registered) {
			return;
		}
		
		if (sensorManager == null) {
			return;
		}
		sensorMode = mode;
		
		if(sensorMode == 0){
			Sensor acc = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			Sensor mag = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

			sensorManager.registerListener(this, acc, SensorManager.SENSOR_DELAY_GAME);
			sensorManager.registerListener(this, mag, SensorManager.SENSOR_DELAY_GAME);
		}else{
			Sensor orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
			
			sensorManager.registerListener(this, orientation, SensorManager.SENSOR_DELAY_NORMAL);
		}
		
		registered = true;
	}

	/**
	 * Unregisters the sensors for the current mode whether or not they were registered, then
	 * resets the mode to 0 and orientation to -1. firstReading is reset even when no SensorManager
	 * exists.
	 */
	public void stopListening() {
		firstReading = false;
		if (sensorManager == null) {
			return;
		}
		if(sensorMode == 0){
			Sensor acc = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			Sensor mag = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			
			sensorManager.unregisterListener(this, acc);
			sensorManager.unregisterListener(this, mag);
		}else{
			Sensor orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
			sensorManager.unregisterListener(this, orientation);
		}
		
		registered = false;
		orientation = -1;
		sensorMode = 0;
	}

	public void addListener(OrientationListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}
	
	public void removeListener(OrientationListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}
	
	public interface OrientationListener {
		public void onOrientationChanged(float azimuth, float pitch, float roll);
	}
}
