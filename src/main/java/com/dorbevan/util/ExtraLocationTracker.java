/*
 * Replays a recorded GPS track into AMap navigation and registered listeners as if it were live,
 * and appends live fixes to a daily log in the same comma format. When the track_call_back
 * preference is on, startPlayback reads the first file of the track directory on a background
 * thread into lines, then posts playbackTask to the main thread. Each run turns one line into a
 * Location, feeds it to AMapNavi and every listener, and reschedules itself a second later.
 * stopPlayback cancels the pending run, signals the reader to stop and drops all listeners.
 * Listeners must be added after startPlayback, because it replaces the list.
 */
package com.dorbevan.util;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.amap.api.navi.AMapNavi;
import com.carrobot.android.socketconnect.storage.StorageManager;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.ailbs.location.data.AILocation;
import com.dorbevan.ailbs.location.listener.AILocationCallback;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.amap.LocationManager2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 虚拟位置的类
 */
public class ExtraLocationTracker {

    /**
     * Lazily created in getInstance; one tracker serves the whole process.
     */
    private static ExtraLocationTracker instance;
    /**
     * Prefix of every log file name. It is set when the tracker is built or on the first
     * writeTrackLog, whichever comes first, then shared by all later writes.
     */
    private static String sessionStamp;
    private Context context;
    /**
     * Reader thread of the current playback; stopPlayback interrupts it, but its loop ends through
     * the reading flag.
     */
    private Thread thread;
    /**
     * Playback starts at line index 300, so the first 300 lines of a track are never replayed. A
     * file with 300 lines or fewer plays nothing. During playback the index only moves forward;
     * each startPlayback sets it back to 300.
     */
    private int playIndex = 300;
    /**
     * Filled by the reader thread and then read on the main thread; startPlayback swaps in a fresh
     * list.
     */
    private ArrayList<String> lines = new ArrayList<>();
    private CopyOnWriteArrayList<AILocationCallback> listeners = new CopyOnWriteArrayList<>();
    /**
     * Bound to the main looper, so playbackTask and every listener callback run on the main
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Cleared by stopPlayback so the reader loop quits and playback is not posted after reading
     * ends.
     */
    private boolean reading = false;
    /**
     * True from startPlayback to stopPlayback, even if no line ends up being played.
     */
    private boolean tracking = false;
    private Runnable playbackTask = new Runnable() {

        @Override
        public void run() {
                // Once the index reaches the last line the task is not posted again, so playback
                // ends on its own.
                if (ExtraLocationTracker.this.playIndex < ExtraLocationTracker.this.lines.size()) {
                    String line = ExtraLocationTracker.this.lines.get(ExtraLocationTracker.this.playIndex);
                    // Returns without rescheduling, which ends playback.
                    if (ExtraLocationTracker.this.context == null) {
                        AILog.d("ExtraLocationUtil", "context is null,please start gps log...");
                        return;
                    }

                    ExtraLocationTracker.this.playIndex = ExtraLocationTracker.this.playIndex + 1;
                    // Line fields are 1 longitude, 2 latitude, 3 accuracy, 4 bearing and 5 speed
                    // in km/h, as writeTrackLog writes them. Field 0 is ignored.
                    String[] params = line.split(",");
                    Location location = new Location("gps");
                    location.setLongitude(Double.valueOf(params[1]));
                    location.setLatitude(Double.valueOf(params[2]));
                    location.setAccuracy(Float.valueOf(params[3]));
                    location.setBearing(Float.valueOf(params[4]));
                    // Recorded speed is in km/h and Location wants m/s: 36 becomes 10.
                    location.setSpeed(Float.valueOf(params[5]) / 3.6f);
                    // The recorded time field is not used; each fix gets the current time so it
                    // reads as fresh.
                    location.setTime(System.currentTimeMillis());
                    // AMapNavi takes this as external GPS input, which startPlayback switched on.
                    AMapNavi.getInstance(ExtraLocationTracker.this.context).setExtraGPSData(1, location);
                    for (int i = 0; i < ExtraLocationTracker.this.listeners.size();
                         ++i) {
                        try {
                            AILocationCallback listener = ExtraLocationTracker.this.listeners
                                    .get(i);
                            if (listener != null) {
                                // The replayed fix comes with its satellites in use, as the GPS
                                // provider reports them (LocationManager2 keeps a gps fix from 3 on).
                                listener.onSatelliteChanged(5);
                                AILocation mLocation = new AILocation(location);
                                // Every replayed fix carries this same fixed description.
                                mLocation.setDescription("北京");

                                listener.onLocationChanged(mLocation);
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }

                    // Plays one line per second, whatever the recorded timestamps were.
                    ExtraLocationTracker.this.handler.postDelayed(this, 1000L);
                    AILog.e("ExtraLocationUtil", location.toString());

            }
        }
    };
    /**
     * dayFormat names the daily log file; dateTimeFormat gives the session stamp and each line's
     * wall-clock time.
     */
    private static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private ExtraLocationTracker() {
        sessionStamp = dateTimeFormat.format(new Date());
    }

    public static ExtraLocationTracker getInstance() {
        if (instance == null) {
            // Double-checked, so the lock is taken only while no instance exists.
            synchronized (LocationManager2.class) {
                if (instance == null) {
                    instance = new ExtraLocationTracker();
                }
            }
        }

        return instance;
    }

    /**
     * Does nothing unless the preference is on and the track directory holds at least one entry.
     * files[0] is played, and since listFiles returns entries in no set order, which file that is
     * is not fixed.
     */
    public void startPlayback(Context context) {
        if(android.preference.PreferenceManager.getDefaultSharedPreferences(LauncherApplication.getAppContext()).getBoolean("track_call_back", false)) {
            String basePath = StorageManager.getInstance().getRootPath(LauncherApplication.getInstance(), false) + "/carrobot/track/";
            File f = new File(basePath);
            if (f.exists() || f.mkdirs()) {
                final File[] files = f.listFiles();
                if (files != null && files.length != 0) {
                    // Resets all playback state; listeners added earlier are discarded here.
                    this.context = context;
                    this.lines = new ArrayList<>();
                    this.playIndex = 300;
                    this.listeners = new CopyOnWriteArrayList<>();
                    // Switched back off by stopPlayback.
                    AMapNavi.getInstance(this.context).setIsUseExtraGPSData(true);
                    this.tracking = true;

                    this.reading = true;
                    this.thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                FileInputStream stream = new FileInputStream(new File(basePath + files[0].getName()));
                                Reader inner = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                                BufferedReader reader = new BufferedReader(inner);
                                String line = reader.readLine();

                                try {
                                    // readLine returns null at end of file, which isEmpty treats
                                    // as empty. Reading therefore stops at the end of the file, at
                                    // the first blank line, or once stopPlayback clears reading.
                                    while (!TextUtils.isEmpty(line) && ExtraLocationTracker.this.reading) {
                                        ExtraLocationTracker.this.lines.add(line);
                                        line = reader.readLine();
                                    }

                                    // Skipped when stopPlayback ran during reading, so a stopped
                                    // session does not start playing.
                                    if (ExtraLocationTracker.this.reading) {
                                        ExtraLocationTracker.this.handler.post(ExtraLocationTracker.this.playbackTask);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        stream.close();
                                        inner.close();
                                        reader.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    this.thread.start();
                }
            }
        }
    }

    /**
     * Cancels the next pending tick, turns off AMap's external GPS input and drops every listener.
     * Clearing reading makes a still-running reader stop its loop and skip posting playback.
     */
    public void stopPlayback() {
            this.handler.removeCallbacks(this.playbackTask);
            if (this.context != null) {
                AMapNavi.getInstance(this.context).setIsUseExtraGPSData(false);
            }
            this.tracking = false;
            this.listeners = new CopyOnWriteArrayList<>();
            this.reading = false;
            if (this.thread != null) {
                this.thread.interrupt();
            }
    }

    public boolean isTracking() {
        return this.tracking;
    }

    public void addListener(AILocationCallback l) {
            this.listeners.add(l);
    }

    public void removeListener(AILocationCallback l) {
            this.listeners.remove(l);
    }

    /**
     * Appends one line: 2, longitude, latitude, accuracy, bearing, speed in km/h, fix time, then
     * wall-clock time, ended by CRLF. A fix at 10 m/s is written as 36.0. The file is <log
     * dir>/<sessionStamp>_Track_Original_<yyyyMMdd>.txt, so a new file starts each day within a
     * session. Playback reads from the track directory instead.
     */
    public static void writeTrackLog(AILocation aiLocation) {
            FileWriter writer = null;

            StringBuffer buffer = new StringBuffer();
            buffer.append(2);
            buffer.append(",");
            buffer.append(aiLocation.getLongitude());
            buffer.append(",");
            buffer.append(aiLocation.getLatitude());
            buffer.append(",");
            buffer.append(aiLocation.getAccuracy());
            buffer.append(",");
            buffer.append(aiLocation.getBearing());
            buffer.append(",");
            buffer.append(aiLocation.getSpeed() * 3.6D);
            buffer.append(",");
            buffer.append(aiLocation.getTime());
            String basePath = StorageManager.getInstance().getRootPath(LauncherApplication.getInstance(), false) + "/carrobot/log";
            // The method is static and may run before getInstance has built the tracker.
            if (sessionStamp == null) {
                sessionStamp = dateTimeFormat.format(new Date());
            }

            if (buffer != null && !"".equals(buffer.toString().trim())) {
                File dir = new File(basePath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                Date now = new Date();
                String fileName = basePath + "/" + sessionStamp + "_Track_Original_" + dayFormat.format(now) + ".txt";
                String content = buffer.toString().trim() + "," + dateTimeFormat.format(now) + "\r\n";

                try {
                    // Append mode, so repeated calls grow the same day's file.
                    writer = new FileWriter(fileName, true);
                    writer.write(content);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
    }
}
