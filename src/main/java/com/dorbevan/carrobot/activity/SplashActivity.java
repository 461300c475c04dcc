/*
 * Startup screen that takes the user through runtime permissions, then initializes the app's
 * modules and shows an operation image or audio before moving on to MainActivity. checkPermissions
 * asks for one missing group at a time with request code 17. Each full grant in
 * onRequestPermissionsResult calls it again until nothing is missing, and a denial opens the
 * settings dialog instead. initAndLoadAd then loads operation resources, whose reported duration
 * schedules message 0 on the handler, which calls onCountdownFinished. That method either goes
 * straight to MainActivity or shows the first-run help prompt, whose close button the countdown
 * listener enables.
 */
package com.dorbevan.carrobot.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.aibase.phone.DeviceUtil;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.countly.EventNameMapper;
import com.dorbevan.carrobot.operation.OperationResManager;
import com.dorbevan.carrobot.wechat.utils.WcAudioPlayManager;
import com.dorbevan.util.ExtraLocationTracker;
import com.dorbevan.util.CountDownHelper;
import com.dorbevan.util.PrefHelper;
import com.dorbevan.util.RomUtils;
import com.dorbevan.util.DeviceUtils;

import java.lang.ref.WeakReference;

public class SplashActivity extends Activity {

    private ImageView logoImage;
    private CountDownHelper countdown;
    private View helpPrompt;
    private LinearLayout guideLayout;
    private Button closeButton;
    /**
     * Message 0 is the only message handled. It is sent by the operation-resource duration
     * callback and removed in onDestroy.
     */
    private final Handler handler = new ActivityHandler(this);
    /**
     * These are the modes for showPermissionDialog. Mode 0 leads to the app settings page and
     * finishes on either button. Mode 1 leads to the MIUI power setting and keeps the activity
     * open.
     */
    private int appSettingsAction = 0;
    private int miuiPowerAction = 1;

    private static class ActivityHandler
            extends Handler {

        /**
         * Held weakly so a delayed message still queued after the activity is gone does not keep
         * it in memory. In that case handleMessage does nothing.
         */
        private WeakReference<SplashActivity> activityRef;

        private ActivityHandler(SplashActivity activity) {

            activityRef = new WeakReference<SplashActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (activityRef != null && activityRef.get() != null) {
                        activityRef.get().onCountdownFinished();
                    }
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("StartTimeCount", "SplashActivity.onCreateView() started");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        logoImage = findViewById(R.id.oprationImage);
        helpPrompt = findViewById(R.id.fresh_help_prompt);
        guideLayout = findViewById(R.id.ll_guide_4);
        // The close button is looked up inside the help prompt and starts disabled and hidden, so
        // it cannot be pressed until the countdown enables it.
        closeButton = helpPrompt.findViewById(R.id.fresh_help_close);
        closeButton.setEnabled(false);
        helpPrompt.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //打点
                CountlyTracker.reportEvent(EventNameMapper.buildEvent("updateGuide", "mainOK"));
                // Clearing the flag means onCountdownFinished skips the prompt on later launches
                // and opens MainActivity directly.
                PrefHelper.setFreshHelp1(SplashActivity.this, false);
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                SplashActivity.this.finish();
            }
        });
        countdown = new CountDownHelper();
        countdown.setListener(new CountDownHelper.CountDownListener() {
            @Override
            public void onFinished(String s) {
                SplashActivity.this.closeButton.setText(getResources().getString(R.string.close_text));
            }

            @Override
            public void onSecondsChanged(int s) {
                SplashActivity.this.closeButton.setText(getResources().getString(R.string.close_text) + "(" + s + ")");
                // The button becomes clickable once the listener reports 3. At that point the
                // label reads the close text followed by "(3)".
                if (s == 3) {
                    SplashActivity.this.closeButton.setEnabled(true);
                    SplashActivity.this.closeButton.setTextColor(getResources().getColor(R.color.color_1cdcb8));
                }
            }
        });
        long start = System.currentTimeMillis();

        // Starts the permission chain. initAndLoadAd runs only after the chain finds nothing
        // missing, or at once below Android M.
        checkPermissions();
        AILog.d("SplashActivity", "create end, cost: " + (System.currentTimeMillis() - start), LogLevel.RELEASE);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 17:
                // Any single denial in the batch stops the loop and shows the app-settings dialog.
                // If grantResults is empty the loop is skipped, and the next checkPermissions call
                // asks again.
                for (int permissionResult : grantResults) {
                    if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                        showPermissionDialog(appSettingsAction);
                        return;
                    }
                }
                // Every requested permission was granted, so checkPermissions moves on to the next
                // missing group or to initAndLoadAd.
                checkPermissions();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 18:
                // On Android M and later this either re-enters the permission chain or shows the
                // settings dialog. The initAndLoadAd call below runs in every case.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(this)) {
                        checkPermissions();
                    } else {
                        showPermissionDialog(appSettingsAction);
                    }
                }
                initAndLoadAd();
                break;
            case 19:
                // Only a cancelled result finishes the activity; other result codes leave it
                // running.
                if (resultCode == RESULT_CANCELED) {
                    finish();
                }
                break;
            case 20:
                initAndLoadAd();
                break;
        }
    }


    /**
     * Modules are started and the offline map directory prepared first. The local operation
     * configuration is loaded before getOperationRes, whose callbacks drive the rest of the
     * screen.
     */
    private void initAndLoadAd() {
        initSdk();
        DeviceUtils.initOfflineMapDir(this);
        OperationResManager.getInstance().loadLocalConf();
        OperationResManager.getInstance().getOperationRes(new OperationResManager.ResLoadListener() {
            @Override
            public void setDuration(int duration) {
                // Duration is in milliseconds. For example, 3000 keeps the splash for three
                // seconds before onCountdownFinished runs.
                SplashActivity.this.handler.sendEmptyMessageDelayed(0, duration);
            }

            @Override
            public void setImagePath(String imagePath) {
                // An empty path leaves the logo hidden; a non-empty one is decoded and shown.
                if (!TextUtils.isEmpty(imagePath)) {
                    logoImage.setVisibility(View.VISIBLE);
                    Bitmap bitmap = OperationResManager.decodeBitmap(imagePath);
                    logoImage.setImageBitmap(bitmap);
                }
            }

            @Override
            public void setAudioPath(String audioPath) {
                if (!TextUtils.isEmpty(audioPath)) {
                    WcAudioPlayManager.getInstance().playAudio(audioPath);
                }
            }
        });


    }

    private void initSdk() {
        ExtraLocationTracker.getInstance().startPlayback(LauncherApplication.getContext());
        LauncherApplication.getInstance().initModules();
        LauncherApplication.getInstance().startModules();

    }

    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Checks run in a fixed order and only the first missing group is requested. For
            // example, with location granted but phone state missing, only READ_PHONE_STATE is
            // asked for this round. The location request asks for coarse and fine together.
            if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 17);
            } else if (this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 17);
            } else if (this.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 17);
            } else if (this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 17);
            } else if (this.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 17);
            } else if (this.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 17);
            } else {
                initAndLoadAd();
            }

        } else {
            initAndLoadAd();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a still-pending message 0 so the countdown callback cannot open MainActivity after
        // the activity is destroyed.
        handler.removeMessages(0);
        helpPrompt.setVisibility(View.GONE);
    }

    private void onCountdownFinished() {
        // When the first-run flag is set, the help prompt is shown and a 7000 ms countdown starts
        // instead of leaving. On MIUI the guide is also shown and the power-setting dialog opened.
        if (PrefHelper.isFreshHelp1(this)) {
            helpPrompt.setVisibility(View.VISIBLE);
            if (RomUtils.MiuiChecker.isMiui()) {
                guideLayout.setVisibility(View.VISIBLE);
                showPermissionDialog(miuiPowerAction);
            } else {
                guideLayout.setVisibility(View.GONE);
            }
            countdown.startCountDown(7000);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            SplashActivity.this.finish();
        }
    }


    private void showPermissionDialog(final int action) {
        int title = R.string.permission_title;
        int content = R.string.permission_content;
        int action_cancle = R.string.miui_powder_set_cancle;
        // Strings are picked by mode: mode 1 swaps the content to the MIUI power text, and mode 0
        // swaps the cancel label to the permission one. The title is shared.
        if (action == miuiPowerAction) {
            content = R.string.miui_powder_set_content;
        } else if (action == appSettingsAction) {
            action_cancle = R.string.permission_cancle;
        }

        // The dialog cannot be cancelled, so the user must pick one of the two buttons.
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert).setCancelable(false).setMessage(content).setTitle(title).setPositiveButton(R.string.permission_to_set, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Mode 0 opens the app settings page and finishes, so the permission chain starts
                // again on the next launch. Mode 1 opens the MIUI power page and leaves the help
                // prompt on screen.
                if (action == appSettingsAction) {
                    DeviceUtil.startApplicationSetActivity(SplashActivity.this);
                    dialog.dismiss();
                    SplashActivity.this.finish();
                } else if (action == miuiPowerAction) {
                    DeviceUtil.startMiuiPowerOffSetActivity(SplashActivity.this);
                    dialog.dismiss();
                }
            }
        }).setNegativeButton(action_cancle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Declining in mode 0 also ends the activity; in mode 1 it only closes the dialog.
                if (action == appSettingsAction) {
                    SplashActivity.this.finish();
                }
            }
        }).create().show();
    }

}
