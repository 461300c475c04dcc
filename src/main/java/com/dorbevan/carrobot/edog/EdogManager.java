/*
 * The single owner of the EDogService detector. initDetector creates and starts it, the camera and
 * traffic switches pass through to it, and release tears it down. Camera events write the speed
 * limit and camera distance into StatusModel. A repeating timer runs only while the camera feature
 * is on and counts ticks, so the warning is cleared after a few moving ticks with no new event.
 * onEDogEvent and tickCountdown are synchronized on the instance, so the listener callback and the
 * timer task never update countdownSeconds at the same time.
 */
package com.dorbevan.carrobot.edog;

import android.content.Context;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.AITimer;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.ailbs.edog.EDogEvent;
import com.dorbevan.ailbs.edog.EDogListener;
import com.dorbevan.ailbs.edog.EDogService;
import com.dorbevan.ailbs.location.data.AILocation;
import com.dorbevan.carrobot.model.StatusModel;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.EDogTTSInfo;
import com.dorbevan.util.ResourceManager;

import java.util.TimerTask;

public class EdogManager implements EDogListener
{
    /**
     * Null until initDetector and again after release; every public switch checks it and does
     * nothing while it is null.
     */
    private EDogService detector;

    private EdogManager()
    {

    }

    private static volatile EdogManager instance;

    public static EdogManager getInstance()
    {
        if(instance == null)
        {
            synchronized (EdogManager.class)
            {
                if(instance == null)
                {
                    instance = new EdogManager();
                }
            }
        }

        return instance;
    }

    /**
     * Whether the FM screen should have the music grammar rebuilt when it is next created: true
     * for the first FM screen of the process, cleared by that screen once it has started the update.
     */
    private boolean musicUpdateNeeded = true;

    public boolean isMusicUpdateNeeded()
    {
        return musicUpdateNeeded;
    }

    public void setMusicUpdateNeeded(boolean needed)
    {
        musicUpdateNeeded = needed;
    }

    public void enableVoice()
    {
        if(detector != null)
        {
            detector.setTrafficEnabled(true);
        }
    }

    public void disableVoice()
    {
        if(detector != null)
        {
            detector.setTrafficEnabled(false);
        }
    }

    public void startEdog()
    {
        if(detector != null)
        {
            detector.setCameraEnabled(true);
            startMonitorTimer();
        }
    }

    public void stopEdog()
    {
        if(detector != null)
        {
            detector.setCameraEnabled(false);
            stopMonitorTimer();
        }
    }

    /**
     * Stops a second timer from starting under the same name; start and stop are synchronized, so
     * the flag and the timer stay in step.
     */
    private boolean monitoring = false;

    private synchronized void startMonitorTimer()
    {
        if(!monitoring)
        {
            monitoring = true;
            // Runs EdogMonitorTask repeatedly under the name edogMonitorTimer, which
            // stopMonitorTimer uses to cancel it.
            AITimer.getInstance().startTimer(new EdogMonitorTask(), "edogMonitorTimer", 0, 1000);
        }
    }

    private synchronized void stopMonitorTimer()
    {
        if(monitoring)
        {
            monitoring = false;
            AITimer.getInstance().cancelTimer("edogMonitorTimer");
        }
    }

    public void initDetector(Context context, boolean showPopup)
    {
        // Only the first call creates the detector; later calls, even with a different showPopup,
        // are ignored until release.
        if(detector == null)
        {
            detector = new EDogService(context);
            detector.start(showPopup);
            detector.addListener(this);
        }
    }

    public void addListener(EDogListener listener)
    {
        if(detector != null)
        {
            detector.addListener(listener);
        }

    }

    public void removeListener(EDogListener listener)
    {
        if(detector != null)
        {
            detector.removeListener(listener);
        }
    }

    public void release(boolean showPopup)
    {
        if(detector != null)
        {
            // The timer is stopped and this manager unregistered before the detector is stopped
            // and released; nulling the field lets initDetector build a new one.
            stopMonitorTimer();
            detector.removeListener(this);
            detector.stop(showPopup);
            detector.release();
            detector = null;
        }
    }

    @Override
    public synchronized void onEDogEvent(EDogEvent event)
    {
        // 没有提示, 取消
        // 没有距离信息
        if((event == null) || (!event.hasDistance()))
        {
            clearWarning();
            return;
        }

        // 限制速度
        int limit = event.speedLimit;
        // 距离
        int distance = event.distance;

        AILog.d("EdogManager", "dist=" + distance, LogLevel.RELEASE);
        AILog.d("EdogManager", "limit=" + limit, LogLevel.RELEASE);

        // Any event that carries a distance resets the countdown to its full value.
        countdownSeconds = CAMERA_ALERT_MAX_TIME;

        // A limit of 0 or less leaves the previously shown limit in place.
        if(limit > 0)
        {
            StatusModel.getInstance().setLimitSpeed(limit);
        }

        // E.g. distance 250 with limit 60 shows a limit of 60 and a camera 250 away, while
        // distance 8 sets the countdown to 0 and clears both.
        if(distance > CAMERA_ALERT_DISTANCE)
        {
            //更新距离
            StatusModel.getInstance().setCameraMonitor(true, distance);
        }
        else
        {
            countdownSeconds = 0;
            //如果距离过近，关闭提示
            clearWarning();
        }
    }

    @Override
    public void onEDogText(String text)
    {
        if(text != null && text.length() > 0)
        {
            AILog.d("EdogManager", "tts=" + text, LogLevel.RELEASE);
            TTSManager.getInstance().speak(new EDogTTSInfo(text));
        }
    }

    @Override
    public void onTip()
    {
        // 提示音
        ResourceManager.getInstance().playTip(2);
    }

    @Override
    public void onGpsLocationChange(AILocation location)
    {

    }

    //时间
    private static final long CAMERA_ALERT_MAX_TIME = 4;

    private static final int CAMERA_ALERT_DISTANCE = 10;

    private long countdownSeconds = CAMERA_ALERT_MAX_TIME;

    /**
     * 清除提示信息
     */
    public void clearWarning()
    {
        StatusModel.getInstance().setCameraMonitor(false, 0f);
        StatusModel.getInstance().setLimitSpeed(0);
    }

    /**
     * 计数
     */
    private synchronized void tickCountdown()
    {
        //没有检测器, 返回
        if(detector == null)
        {
            return;
        }

        // 速度
        float speed = detector.getSpeed();

        //速度为0, 返回
        if(speed == 0)
        {
            return;
        }

        // 如果计数器已经到了
        if(countdownSeconds == 1)
        {
            // The warning clears when the count reaches 1, and the count then drops to 0. After an
            // event sets it to 4, the fourth moving tick removes the warning (4→3→2→1, then 1→0).
            // Ticks while the speed is 0 return early and do not count.
            clearWarning();
        }

        countdownSeconds -= 1;
        // The count is held at 0, so after a close-range clear later ticks never reach 1 and do
        // not clear again.
        if(countdownSeconds < 0)
        {
            countdownSeconds = 0;
        }
    }

    class EdogMonitorTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Runs on the timer's thread each period; because the method is synchronized, it never
            // runs at the same time as onEDogEvent.
            tickCountdown();
        }
    }

}
