/*
 * Singleton broadcast receiver that starts the external upgrade service and turns its broadcasts
 * into prompts and progress. bindService starts the service, registers for the "has update" and
 * "download" actions, and keeps the context and a Handler. A "has update" broadcast goes through
 * foundUpdateVersion, which builds a description and calls doUpgrade; that passes it to SdsBrain
 * when automatic updates are enabled. Download broadcasts drive the progress value in StatusModel
 * and the downloading flag, and while that flag is set new "has update" prompts are ignored.
 */
package com.dorbevan.carrobot.upgrade;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.aibase.http.base.ComNetParam;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.model.StatusModel;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.TipTTSInfo;
import com.dorbevan.carrobot.upgrade.download.UpgradeManager;
import com.dorbevan.util.NetUtil;
import com.dorbevan.util.PrefHelper;

import java.util.Set;

public class UpgradeServiceConnector extends BroadcastReceiver {

    /**
     * Explicit component intent that carries the server URL and the common request parameters
     * taken when the singleton is constructed.
     */
    private Intent bindIntent;
    private Context context;
    /**
     * Created lazily by getInstance.
     */
    private static UpgradeServiceConnector instance;
    private int updateType;
    private Handler handler;
    private long packageSize;
    private boolean hasUpdate;
    private String description;
    /**
     * Set true on the download "start" state and false on "finish"; gates the "has update"
     * handling.
     */
    private boolean downloading = false;

    public UpgradeServiceConnector() {
        bindIntent = new Intent("com.dorbevan.fotaupgrade.ACTION_BIND");
        bindIntent.setComponent(new ComponentName
            ("com.dorbevan.carrobot", "com.dorbevan.fotaupgrade.UpgradeService"));
        bindIntent.putExtra("com.dorbevan.fotaupgrade.PARAM_BIND_SERVER_URL",
            "http://upgrade.example/upgrade/");
        bindIntent.putExtra("com.dorbevan.fotaupgrade.PARAM_BIND_SERVER_PARAMS",
            ComNetParam.getCommonParam());
    }

    public static UpgradeServiceConnector getInstance() {
        if (instance == null) {
            instance = new UpgradeServiceConnector();
        }
        return instance;
    }

    /**
     * Only takes effect while no context is held, so repeated calls do nothing until unbindService
     * clears it. The service is started with startService rather than bound. The Handler is
     * created on the calling thread's Looper and is later used for the delayed prompt.
     */
    public void bindService(Context context) {
          if (this.context == null && context != null) {
            AILog.d("UpgradeServiceConnector", "bindService()");
            context.startService(bindIntent);
            this.context = context;
          IntentFilter intentFilter = new IntentFilter();
          intentFilter.addAction("com.dorbevan.fotaupgrade.OUT_ACTION_HAS_UPDATE");
          intentFilter.addAction("com.dorbevan.fotaupgrade.OUT_ACTION_DOWNLOAD");
          this.context.registerReceiver(this, intentFilter);
            handler=new Handler();
        }
    }

    /**
     * Stops the service and unregisters this receiver; clearing context lets a later bindService
     * run again.
     */
    public void unbindService() {
        if (context != null) {
            AILog.d("UpgradeServiceConnector", "unbindService()");
          context.stopService(bindIntent);
          context.unregisterReceiver(this);
            context = null;
        }
    }

    /**
     * Relies on the context stored by bindService.
     */
    public void sendUpgradeBroadcast() {
      AILog.d("UpgradeServiceConnector", "sendUpgradeBroadcast()");
      Intent intent= new Intent("com.dorbevan.fotaupgrade.ACTION_UPDATE");
      context.sendBroadcast(intent);
    }
    /**
     * Does nothing when the automatic-update preference is off. If no update description has been
     * built yet, a default "new version found" text is sent instead.
     */
    public void doUpgrade(Context context) {
        boolean autoUpgrade = PrefHelper.isApkUpdateEnabled(context);
        AILog.d("UpgradeServiceConnector", "doUpgrade(), autoUpgrade : " +autoUpgrade, LogLevel.RELEASE);
        if (autoUpgrade) {
            String msg = description;
            if (TextUtils.isEmpty(msg)) {
                msg = "发现新版本";
            }

              SdsBrain.getInstance().sendUpgradeDownload(msg);


        }
    }
    public String getUpgradeDescription() {
        AILog.d("UpgradeServiceConnector", "getUpgradeDescription(), mDescription:" +description);
        return description;
    }

 @Override
 public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    AILog.d("UpgradeServiceConnector", "onReceive(), action:" +intent.getAction(), LogLevel.RELEASE);
    // Every extra is logged before dispatching on the action.
    Bundle bundle=intent.getExtras();
    if (bundle != null) {
          Set<String> keys = bundle.keySet();
          for (String key : keys) {
            AILog.i("UpgradeServiceConnector", "onReceive(), params:" +key+" = "+bundle.get(key));
          }
        }
    if (TextUtils.equals(action, "com.dorbevan.fotaupgrade.OUT_ACTION_HAS_UPDATE")) {
      //只有在下载过程还没有开启的时候才会进行版本提示
      if(!downloading){
        int type=bundle.getInt("com.dorbevan.fotaupgrade.OUT_PARAM_HAS_UPDATE_TYPE");
        String name=bundle.getString("com.dorbevan.fotaupgrade.OUT_PARAM_PACKAGE_NAME");
        long size = bundle.getLong("com.dorbevan.fotaupgrade.OUT_PARAM_PACKAGE_SIZE");
        foundUpdateVersion(type, name,size);
      }
    }else if (TextUtils.equals(action, "com.dorbevan.fotaupgrade.OUT_ACTION_DOWNLOAD")) {
      //此处为下载中的一些状态返回，如进度、状态等
      if(bundle!=null) 
      {
        //判断下载进度
        if(bundle.containsKey("com.dorbevan.fotaupgrade.OUT_PARAM_DOWNLOADED_PERCENT")){
          int percent = bundle.getInt("com.dorbevan.fotaupgrade.OUT_PARAM_DOWNLOADED_PERCENT");
          StatusModel.getInstance().setUpgradeProcess(percent);
        }else if(bundle.containsKey("com.dorbevan.fotaupgrade.OUT_PARAM_DOWNLOADED_SIZE")){
          //已下载大小不做处理
        }else if(bundle.containsKey("com.dorbevan.fotaupgrade.OUT_PARAM_START")){
          //下载开始、结束 com.dorbevan.fotaupgrade.start  com.dorbevan.fotaupgrade.finish
          String state = bundle.getString("com.dorbevan.fotaupgrade.OUT_PARAM_START");
          if(TextUtils.equals(state, "com.dorbevan.fotaupgrade.start")){
            downloading=true;
            //显示下载进度条
            StatusModel.getInstance().setUpgradeProcess(0);
            TTSManager.getInstance().speak(new TipTTSInfo("开始后台下载更新"));
          }else if(TextUtils.equals(state, "com.dorbevan.fotaupgrade.finish")){
            downloading=false;
            // The update type comes from the finish broadcast: 0 is an app package and 1 a system
            // package.
            updateType = bundle.getInt("com.dorbevan.fotaupgrade.OUT_PARAM_HAS_UPDATE_TYPE");
            bundle.getString("com.dorbevan.fotaupgrade.apk");
            //隐藏进度条
            StatusModel.getInstance().setUpgradeProcess(-1);
            if (updateType == 0) {
              //应用更新
              AILog.i("UpgradeServiceConnector","app download finish");
              // The app prompt is spoken one second later through the Handler created in
              // bindService.
              handler.postDelayed(new Runnable() {
                  
                  @Override
                  public void run() {
                    TTSManager.getInstance().speak(new TipTTSInfo("更新包已下载，请重启应用完成更新"));
                  }
                }, 1000);
              
            }else if(updateType==1){
              //系统更新
              AILog.i("UpgradeServiceConnector","fota download finish");
              //提示用户重启完成安装
              TTSManager.getInstance().speak(new TipTTSInfo("更新包已下载，请重启应用完成更新"));
            }
          }
          
          
        }
      }
      
    }

  }
    private void foundUpdateVersion(int type, String packageName,long pkgSize) {
      AILog.d("UpgradeServiceConnector", "foundUpdateVersion(), updateType:" +type+", pkgName:"
          +packageName+", pkgSize:"+pkgSize, LogLevel.RELEASE);
        // Shifting right by 20 turns bytes into whole MiB, truncating; for example 15,728,640
        // bytes gives 15 and 1,000,000 bytes gives 0.
        packageSize = pkgSize;
        long fileSize=packageSize >> 20;
        hasUpdate = true;
        updateType=type;
        // Types other than 0 or 1 return early, before description is stored and doUpgrade runs,
        // though hasUpdate, packageSize and updateType are already set.
        String msg="";
        if (updateType == 0) {
          //应用更新
          msg="检测到新的软件版本:"+packageName+", 大小"+fileSize+"M";
        }else if(updateType==1){
          msg="检测到新的系统版本:"+packageName+", 大小"+fileSize+"M";
        }else {
          return;
        }
        // Wi-Fi is checked first; when neither Wi-Fi nor mobile data is connected, no network note
        // is appended.
        if (NetUtil.isWifiConnected(LauncherApplication.getInstance())) {
          msg=msg+"\n您处于WIFI模式，可放心下载！";
        }else if(NetUtil.isMobileConnected(LauncherApplication.getInstance())){
           msg=msg+"\n您未处于WIFI模式，如更新软件则是损失流量下载！";
        }
        
        description=msg;
      // Uses the context saved by bindService, not the one passed to onReceive.
      doUpgrade(context);
    }

    /**
     * 检查磁盘空间是否足够(100M)
     */
    public boolean hasEnoughSpace() {
      // 104857600 bytes is 100 × 1024 × 1024.
      return UpgradeManager.hasEnoughSpace(104857600L);
    }

}
