/*
 * Holds one live car-status bean and tells registered observers when one of its fields changes.
 * Each setter compares the new value with the bean's current one and returns early if they are
 * equal. Otherwise it writes the bean on the caller's thread and dispatches an action string: at
 * once when already on the main thread, otherwise posted to a main-looper handler, so observers
 * always run on the main thread. Observers receive the bean itself, not a copy, so a posted
 * dispatch shows whatever the bean holds when it runs. A few setters skip the equality check or
 * never dispatch, as noted below.
 */
package com.dorbevan.carrobot.model;

import android.os.Handler;
import android.os.Looper;

import com.quavador.common.util.AILog;
import com.dorbevan.carrobot.ObdErrorTipState;
import com.dorbevan.carrobot.bean.CarStatus;
import com.dorbevan.carrobot.monitor.ObserverRegistry;
import com.dorbevan.carrobot.weather.WeatherData;
import com.dorbevan.carrobot.weather.WeatherLimitInfo;
import com.dorbevan.util.NetUtil;

/*
 *	当前各项车机状态的类，对应 CarStatus 的变化
 */
public class StatusModel extends ObserverRegistry<CarStatus> {

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance without
     * locking on every call.
     */
    private static volatile StatusModel instance;

    /**
     * Bound to the main looper, so posted dispatches run on the main thread whichever thread calls
     * a setter.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The single status object shared by every setter, getter and observer; it is written from
     * whichever thread calls a setter.
     */
    private CarStatus statusBean = new CarStatus();

    private StatusModel() {
        super();
    }

    public static StatusModel getInstance() {
        if (instance == null) {
            synchronized (StatusModel.class) {
                if (instance == null) {
                    instance = new StatusModel();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the live bean, the same object as getStatusBean; changing it directly sends no
     * notifications.
     */
    public CarStatus getStatus() {
        return statusBean;
    }


    public void setCameraMonitor(final boolean cameraMonitor, final float distance) {
        // Returns early only when both the flag and the distance are unchanged; a change in either
        // one dispatches.
        if (statusBean.isCameraMonitor() == cameraMonitor && statusBean.getCameraDistance() == distance)
            return;
        statusBean.setCameraMonitor(cameraMonitor, distance);
        // A main-thread caller dispatches synchronously, so observers have run before this setter
        // returns; any other caller returns before observers run.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            dispatch("com.observer.action.CAMERA_MONITOR_CHANGED", statusBean);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch("com.observer.action.CAMERA_MONITOR_CHANGED", statusBean);
                }
            });
        }
    }

    public void setCurrentSpeed(final int speed) {
        if (statusBean.getCurrentSpeed() == speed) return;
        statusBean.setCurrentSpeed(speed);
        if (Looper.getMainLooper() == Looper.myLooper()) {
            dispatch("com.observer.action.CURRENT_SPEED_CHANGED", statusBean);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch("com.observer.action.CURRENT_SPEED_CHANGED", statusBean);
                }
            });
        }
    }

    /**
     * Limit and current speed use separate actions, so an observer of one reads the other from the
     * bean.
     */
    public void setLimitSpeed(final int limitSpeed) {
        if (statusBean.getLimitSpeed() == limitSpeed) return;
        statusBean.setLimitSpeed(limitSpeed);
        if (Looper.getMainLooper() == Looper.myLooper()) {
            dispatch("com.observer.action.LIMIT_SPEED_CHANGED", statusBean);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch("com.observer.action.LIMIT_SPEED_CHANGED", statusBean);
                }
            });
        }
    }

    public void setOilWear(final float oilWear) {
        if (statusBean.getOilWear() == oilWear) return;
        statusBean.setOilWear(oilWear);
        if (Looper.getMainLooper() == Looper.myLooper()) {
            dispatch("com.observer.action.OIL_WEAR_CHANGED", statusBean);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch("com.observer.action.OIL_WEAR_CHANGED", statusBean);
                }
            });
        }
    }

    /**
     * Shares the oil-wear action with setOilWear, so an observer of that action cannot tell which
     * of the two values changed.
     */
    public void setOilWearRate(final float rate) {
        if (statusBean.getOilWearRate() == rate) return;
        statusBean.setOilWearRate(rate);
        if (Looper.getMainLooper() == Looper.myLooper()) {
            dispatch("com.observer.action.OIL_WEAR_CHANGED", statusBean);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch("com.observer.action.OIL_WEAR_CHANGED", statusBean);
                }
            });
        }
    }

    public void setRotateSpeed(final float speed) {
        if (statusBean.getRotateSpeed() == speed) return;
        statusBean.setRotateSpeed(speed);
        if (Looper.getMainLooper() == Looper.myLooper()) {
            dispatch("com.observer.action.ROTATE_SPEED_CHANGED", statusBean);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch("com.observer.action.ROTATE_SPEED_CHANGED", statusBean);
                }
            });
        }
    }

    /**
     * These actions use "action_" rather than "action." and carry a null payload, so observers
     * must register these exact strings. On disconnect, reset() runs just before the dispatch on
     * the main thread. When posted, the bean is reset later than the obdConnected flag is set here.
     */
    public void setObdConnected(final boolean connected) {
        // A repeated call with the same state returns here, so a second disconnect neither resets
        // the bean again nor dispatches.
        if (statusBean.isObdConnected() == connected) return;
        statusBean.setObdConnected(connected);
        if (Looper.getMainLooper() == Looper.myLooper()) {
            if (connected)
                dispatch("com.observer.action_OBD_CONNECTED", null);
            else {
                statusBean.reset();
                dispatch("com.observer.action_OBD_DISCONNECED", null);
            }
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (connected)
                        dispatch("com.observer.action_OBD_CONNECTED", null);
                    else {
                        statusBean.reset();
                        dispatch("com.observer.action_OBD_DISCONNECED", null);
                    }
                }
            });
        }
    }

    /**
     * Uses the underscore action prefix like the connection actions, but passes the bean as
     * payload instead of null.
     */
    public void setObdSpeed(final float speed) {
        if (statusBean.getObdSpeed() == speed) return;
        statusBean.setObdSpeed(speed);
        if (Looper.getMainLooper() == Looper.myLooper()) {
            dispatch("com.observer.action_OBD_SPEED_CHANGED", statusBean);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch("com.observer.action_OBD_SPEED_CHANGED", statusBean);
                }
            });
        }
    }

    /**
     * The OBD trouble codes, null when there is no fault. When the fault is gone the error tip
     * may be spoken again for the next one.
     */
    public void setObdErrors(final String[] errors) {
        // Arrays.equals counts two null arrays as equal and compares element by element, so a new
        // array with the same codes dispatches nothing, while null and an empty array count as
        // different.
        if (java.util.Arrays.equals(statusBean.getAlerts(), errors)) return;
        statusBean.setAlerts(errors);
        // Runs on the caller's thread, before the dispatch is made or posted.
        if (errors == null) ObdErrorTipState.clear();
        if (Looper.getMainLooper() == Looper.myLooper()) {
            dispatch("com.observer.action_OBD_ERROR_CHANGED", statusBean);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch("com.observer.action_OBD_ERROR_CHANGED", statusBean);
                }
            });
        }
    }

    public void setWifiSignal(final int wifiLevel) {
        if (statusBean.getWifiSignal() == wifiLevel) return;
        statusBean.setWifiSignal(wifiLevel);
        if (Looper.getMainLooper() == Looper.myLooper()) {
            dispatch("com.observer.action.WIFI_SIGNAL_STRENGTH_STATE_CHANGED", statusBean);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch("com.observer.action.WIFI_SIGNAL_STRENGTH_STATE_CHANGED", statusBean);
                }
            });
        }
    }

    public void setWapSignal(final int networkClass, final int signalLevel) {
        // A single dispatch covers both fields: it fires when either the level or the network
        // class changed, and both new values are stored first.
        boolean doDispatch = false;
        if (statusBean.getWapSignalLevel() != signalLevel) {
            statusBean.setWapSignalLevel(signalLevel);
            doDispatch = true;
        }
        if (statusBean.getNetworkClass() != networkClass) {
            statusBean.setNetworkClass(networkClass);
            doDispatch = true;
        }
        if (!doDispatch) return;
        if (Looper.getMainLooper() == Looper.myLooper()) {
            dispatch("com.observer.action.ACTION_WAP_SIGNAL_STRENGTH_STATE_CHANGED", statusBean);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch("com.observer.action.ACTION_WAP_SIGNAL_STRENGTH_STATE_CHANGED", statusBean);
                }
            });
        }
    }

    public void setNetState(final NetUtil.NetState netState) {
        if (statusBean.getNetState() == netState) return;
        statusBean.setNetState(netState);
        if (Looper.getMainLooper() == Looper.myLooper()) {
            dispatch("com.observer.action.ACTION_NETWORK_STATE_CHANGED", statusBean);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch("com.observer.action.ACTION_NETWORK_STATE_CHANGED", statusBean);
                }
            });
        }
    }

    public NetUtil.NetState getNetState() {
        return statusBean.getNetState();
    }

    public void setGpsSatellites(final int gpsSatellites) {
        if (statusBean.getGpsSatellites() == gpsSatellites) return;
        statusBean.setGpsSatellites(gpsSatellites);
        if (Looper.getMainLooper() == Looper.myLooper()) {
            dispatch("com.observer.action.GPS_SATELLITESCOUNT_CHANGED", statusBean);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch("com.observer.action.GPS_SATELLITESCOUNT_CHANGED", statusBean);
                }
            });
        }
    }

    /**
     * No equality check: every call dispatches, even with an unchanged progress value.
     */
    public void setUpgradeProcess(final int progress) {
        statusBean.setUpgradeProgress(progress);
        if (Looper.getMainLooper() == Looper.myLooper()) {
            dispatch("com.observer.action.UPGRADE_DOWNLOAD_PROCESS", statusBean);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch("com.observer.action.UPGRADE_DOWNLOAD_PROCESS", statusBean);
                }
            });
        }
    }

    /**
     * The Bluetooth remote's battery level in percent: the status bars show its low-battery icon
     * at 10 or less.
     */
    public void setInputDevBattery(final int level) {
        // Dispatches on every call, even when the level equals the previous one.
        statusBean.setInputDevBattery(level);
        if (Looper.getMainLooper() == Looper.myLooper()) {
            dispatch("com.observer.action.BLUETOOTH_INPUTDEV_BATTERY_CHANGE", statusBean);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch("com.observer.action.BLUETOOTH_INPUTDEV_BATTERY_CHANGE", statusBean);
                }
            });
        }
    }

    /**
     * Stored without any dispatch; observers see the new position only by reading the bean, for
     * example on the next change that does dispatch.
     */
    public void setLocation(final double latitude, final double longitude, final float bearing) {
        statusBean.setLatitude(latitude);
        statusBean.setLongitude(longitude);
        statusBean.setBearing(bearing);
    }

    public CarStatus getStatusBean() {
        return statusBean;
    }


    public void setWeatherData(final WeatherData weatherData) {
        AILog.d("statusModel", "setWeatherData: " + weatherData + " , " + statusBean.getWeatherInfo());
        // Dispatches when a non-null value differs from the current one by equals, or when a set
        // value is cleared to null; null replacing null does nothing. A value that equals the
        // current one is not stored either, so the old object stays in the bean.
        if (weatherData == null && statusBean.getWeatherInfo() != null
                || (weatherData != null && !weatherData.equals(statusBean.getWeatherInfo()))) {
            statusBean.setWeatherInfo(weatherData);
            if (Looper.getMainLooper() == Looper.myLooper()) {
                dispatch("com.observer.action.WEATHER_DATA_CHANGE", statusBean);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatch("com.observer.action.WEATHER_DATA_CHANGE", statusBean);
                    }
                });
            }
        }
    }

    public void setLimitPlateData(final WeatherLimitInfo limitInfo) {
        // Uses the same change test as setWeatherData, with WeatherLimitInfo.equals deciding.
        if (limitInfo == null && statusBean.getLimitInfo() != null
                || (limitInfo != null && !limitInfo.equals(statusBean.getLimitInfo()))) {
            statusBean.setLimitInfo(limitInfo);
            if (Looper.getMainLooper() == Looper.myLooper()) {
                dispatch("com.observer.action.LIMIT_PLATE_DATA_CHANGE", statusBean);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatch("com.observer.action.LIMIT_PLATE_DATA_CHANGE", statusBean);
                    }
                });
            }
        }
    }

    public void setBatteryStatus(final int status) {
        if (statusBean.getBatteryStatus() == status) return;
        statusBean.setBatteryStatus(status);
        if (Looper.getMainLooper() == Looper.myLooper()) {
            dispatch("com.observer.action.MAIN.BATTERY.STATUS", statusBean);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch("com.observer.action.MAIN.BATTERY.STATUS", statusBean);
                }
            });
        }
    }

    public void setBatteryLevel(final int level) {
        // Level changes go out under the battery voltage action string, so observers must register
        // that exact string.
        if (statusBean.getBatteryLevel() == level) return;
        statusBean.setBatteryLevel(level);
        if (Looper.getMainLooper() == Looper.myLooper()) {
            dispatch("com.observer.action.MAIN.BATTERY.VOLTAGE", statusBean);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch("com.observer.action.MAIN.BATTERY.VOLTAGE", statusBean);
                }
            });
        }
    }

    public int getBatteryLevel() {
        return this.statusBean.getBatteryLevel();
    }
}
