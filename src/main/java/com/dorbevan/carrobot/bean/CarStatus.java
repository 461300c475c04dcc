/*
 * Holds the current vehicle and device state in one mutable object: network connection, signal and
 * GPS counts, speeds and OBD readings, position, battery levels, alerts and weather data. Callers
 * write values through setters and read them back through getters. Most setters store the value as
 * given, but the two speed setters drop negative input, and setNetState also remembers the
 * previous connected state. reset() marks the OBD readings and alerts as absent, and hasObdData
 * reads those same four readings to tell whether any has arrived since.
 */
package com.dorbevan.carrobot.bean;

import com.dorbevan.carrobot.weather.WeatherData;
import com.dorbevan.carrobot.weather.WeatherLimitInfo;
import com.dorbevan.util.NetUtil.NetState;

public class CarStatus {
	private boolean ready;
	private NetState netState;
	/**
	 * The WAP_CONNECT or WIFI_CONNECT value that netState held just before it changed to a
	 * different state; null until such a change happens.
	 */
	private NetState lastNetState;
	private boolean obdConnected = false;
	private boolean navigating;
	private int networkClass = 0;
	private int gpsSatellites = 0;
	/**
	 * wapSignalLevel and upgradeProgress start at -1 until set.
	 */
	private int wapSignalLevel = -1;
	
	private int upgradeProgress = -1;
	private int wifiSignal;

	private float cameraDistance;
	private int batteryLevel = 0;
	private boolean cameraMonitor;
	private int currentSpeed;
	private float oilWear;
	private int limitSpeed;
	private double latitude;
	private double longitude;
	/**
	 * Integer.MIN_VALUE means no battery level was recorded; isInputDevBatteryLow then returns false.
	 */
	private int inputDevBattery = Integer.MIN_VALUE;
	private float oilWearRate;
	private float rotateSpeed;
	private float obdSpeed;
	/**
	 * null after reset(); setAlerts stores the caller's array itself, so later changes to that
	 * array show up in getAlerts.
	 */
	private String[] alerts;
	private WeatherData weatherInfo;
	private WeatherLimitInfo limitInfo;
	
	private int batteryStatus;
	
	/**
	 * reset() puts the OBD values at -1, meaning no data yet.
	 */
	public CarStatus() {
		reset();
	}

	public boolean isCameraMonitor() {
		return cameraMonitor;
	}

	/**
	 * Sets the flag and the distance together; setCameraDistance alone changes only the distance
	 * and leaves the flag as it was.
	 */
	public void setCameraMonitor(boolean monitor, float distance) {
		cameraMonitor = monitor;
		setCameraDistance(distance);
	}

	public void setCameraDistance(float distance) {
		cameraDistance = distance;
	}

	public float getCameraDistance() {
		return cameraDistance;
	}

	public boolean getNavigating() {
		return this.navigating;
	}

	public int getWapSignalLevel() {
		return wapSignalLevel;
	}

	public void setWapSignalLevel(int level) {
		wapSignalLevel = level;
	}

	public void setNetworkClass(int value) {
		networkClass = value;
	}

	public int getNetworkClass() {
		return networkClass;
	}

	public int getCurrentSpeed() {
		return currentSpeed;
	}

	public void setCurrentSpeed(int value) {
		// Negative values are ignored, so the previous speed stays.
		if (value < 0)
			return;
		currentSpeed = value;
	}

	public float getOilWear() {
		return oilWear;
	}

	public void setOilWear(float value) {
		oilWear = value;
	}

	public int getLimitSpeed() {
		return limitSpeed;
	}

	public void setLimitSpeed(int speed) {
		limitSpeed = speed;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double value) {
		latitude = value;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double value) {
		longitude = value;
	}

	public void setBearing(float value) {
		bearing = value;
	}

	private float bearing;

	public float getOilWearRate() {
		return this.oilWearRate;
	}

	public void setOilWearRate(float value) {
		this.oilWearRate = value;
	}

	public float getRotateSpeed() {
		return this.rotateSpeed;
	}

	public void setRotateSpeed(float value) {
		this.rotateSpeed = value;
	}

	public float getObdSpeed() {
		return this.obdSpeed;
	}

	public void setObdSpeed(float value) {
		// Negative input is ignored, so only reset() can put obdSpeed back to -1.
		if (value < 0)
			return;
		this.obdSpeed = value;
	}

	/**
	 * Setting the current state again does nothing. Example: WIFI_CONNECT then WAP_CONNECT stores
	 * WIFI_CONNECT in lastNetState; a later change away from WAP_CONNECT stores WAP_CONNECT.
	 * Leaving any other state, including the initial null, keeps lastNetState unchanged.
	 */
	public void setNetState(NetState state) {
		if (this.netState != state) {
			if (this.netState == NetState.WAP_CONNECT
					|| this.netState == NetState.WIFI_CONNECT) {
				this.lastNetState = this.netState;
			}
			this.netState = state;
		}
	}

	public NetState getLastNetState() {
		return lastNetState;
	}

	public NetState getNetState() {
		return netState;
	}

	/**
	 * False while netState is null, which it is until the first setNetState call.
	 */
	public boolean isWifiConnected() {
		return netState != null && netState == NetState.WIFI_CONNECT;
	}

	public boolean getReady() {
		return this.ready;
	}

	public void setWifiSignal(int value) {
		this.wifiSignal = value;
	}

	public int getWifiSignal() {
		return this.wifiSignal;
	}

	public boolean isWapConnected() {
		return netState != null && netState == NetState.WAP_CONNECT;
	}

	public boolean isObdConnected() {
		return obdConnected;
	}

	public void setObdConnected(boolean connected) {
		obdConnected = connected;
	}

	public int getGpsSatellites() {
		return gpsSatellites;
	}

	public void setGpsSatellites(int satellites) {
		gpsSatellites = satellites;
	}

	public void setUpgradeProgress(int progress) {
		upgradeProgress = progress;
	}

	public int getUpgradeProgress() {
		return upgradeProgress;
	}

	/**
	 * Clears only oilWearRate, oilWear, rotateSpeed, obdSpeed and alerts. Weather objects, network
	 * and position are kept.
	 */
	public void reset() {
		oilWearRate = -1;
		oilWear = -1;
		rotateSpeed = -1;
		obdSpeed = -1;
		alerts = null;
	}

	public String[] getAlerts() {
		return alerts;
	}

	public void setAlerts(String[] alerts) {
		this.alerts = alerts;
	}

	/**
	 * True when at least one of the four readings is strictly positive. Right after reset() all
	 * four are -1, so the result is false; readings that are all exactly 0 also give false.
	 */
	public boolean hasObdData() {
		return obdSpeed > 0 || rotateSpeed > 0 || oilWearRate > 0 || oilWear > 0;
	}

	public void setWeatherInfo(WeatherData weatherInfo) {
		this.weatherInfo = weatherInfo;
	}

	public WeatherData getWeatherInfo() {
		return this.weatherInfo;
	}

	public void setLimitInfo(WeatherLimitInfo limitInfo) {
		this.limitInfo = limitInfo;
	}

	public WeatherLimitInfo getLimitInfo() {
		return this.limitInfo;
	}
	
	/** The Bluetooth remote's battery level in percent, which isInputDevBatteryLow reads as low at 10 or less. */
	public void setInputDevBattery(int inputDevBattery) {
		this.inputDevBattery = inputDevBattery;
	}

	public boolean isInputDevBatteryLow() {
		// True only when a battery level was recorded and is at most 10.
		return inputDevBattery != Integer.MIN_VALUE && inputDevBattery <= 10;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}
	
	public int getBatteryStatus() {
		return batteryStatus;
	}

	public void setBatteryStatus(int batteryStatus) {
		this.batteryStatus = batteryStatus;
	}
}
