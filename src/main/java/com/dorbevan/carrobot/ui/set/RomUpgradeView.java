/*
 * Runs the firmware upgrade screen as a state machine kept in the state field. startUpgrade
 * registers this view with the shared SocketClient and asks the connected device for its version.
 * A version reply leads to UpgradeManager.requestConfig. messageHandler, which is handed to
 * UpgradeManager, then receives numbered messages whose cases move state through checking,
 * download, unzip and transfer. Every screen step first calls reset() and then shows only the
 * widgets it needs. The start button calls start(), which picks the next action from the current
 * state. dismissIfVisible ends the session: it removes the listeners, cancels UpgradeManager tasks
 * and turns voice prompts back on.
 */
package com.dorbevan.carrobot.ui.set;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.carrobot.android.socketconnect.listener.FileTransferListener;
import com.carrobot.android.socketconnect.listener.SocketConnectListener;
import com.carrobot.android.socketconnect.listener.SocketMessageListener;
import com.carrobot.android.socketconnect.socket.SocketClient;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.countly.EventNameMapper;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.sds.uiaction.UIActionDispatcher;
import com.dorbevan.carrobot.upgrade.download.UpgradeInfo;
import com.dorbevan.carrobot.upgrade.download.UpgradeManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 升级界面
 */
public class RomUpgradeView extends FrameLayout implements SocketMessageListener, SocketConnectListener {

	/**
	 * Its visibility doubles as the "screen is open" flag: dismissIfVisible does nothing unless
	 * this button is VISIBLE.
	 */
	private ImageButton	returnButton = null;
	private Button startButton = null;
	private ProgressBar progressBar = null;
	private TextView text1 = null;
	private TextView text2 = null;
	private TextView progressText = null;
	/**
	 * One percentage shared by the download and unzip steps. Updates only ever raise it, and
	 * showError sets it back to 0.
	 */
	private int progressPercent = 0;

	/**
	 * Kept so that showUpgradeAlert can dismiss a dialog that is still showing before it opens a
	 * new one.
	 */
	private Dialog alertDialog;

	public RomUpgradeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RomUpgradeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RomUpgradeView(Context context) {
		super(context);
	}

	/**
	 * 检查过程中重新加锁
	 */
    public void resumeLock(){
        // Disables voice prompts again, but only while an upgrade session is active (checking is
        // true from startUpgrade until dismissal).
        if(checking){
            acquireLock();
        }
    }

    /**
     * Returns true only if the screen was open and has now been dismissed, so a caller can tell
     * whether the close did anything.
     */
    public boolean close(){
	    return dismissIfVisible();
    }

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		returnButton = (ImageButton) findViewById(R.id.set_rom_upgrade_return_button);
		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissIfVisible();
			}
		});

		startButton = (Button) findViewById(R.id.set_rom_upgrade_start);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				start();
			}
		});

		progressBar = (ProgressBar) findViewById(R.id.set_rom_upgrade_pbar);

		text1 = (TextView) findViewById(R.id.set_rom_upgrade_text1);
		text2 = (TextView) findViewById(R.id.set_rom_upgrade_text2);
		progressText =  (TextView) findViewById(R.id.set_rom_upgrade_text_progress);

		// resetState touches every widget, so it must run after all the findViewById lookups
		// above.
		resetState();

		AILog.i(TAG, "onFinishInflate");
	}

	/**
	 * Hides all six widgets. Each display step calls this first, so no widget left over from an
	 * earlier step stays on screen.
	 */
	private void reset() {
		returnButton.setVisibility(GONE);
		startButton.setVisibility(GONE);
		progressText.setVisibility(GONE);
		progressBar.setVisibility(GONE);
		text1.setVisibility(GONE);
		text2.setVisibility(GONE);
	}

	/**
	 * Start/retry handler that resumes from the current state. NONE re-requests the config with
	 * the known remoteVersion. AVALABLE begins the download and DOWNLOADING resumes it. UZIPING
	 * and UZIP_SUCCESS push the files to the device again. INSTALL_SUCCESS and FINISHED close the
	 * screen.
	 */
	private void start() {
		reset();
		switch (state) {
			case NONE:
				returnButton.setVisibility(VISIBLE);
				text1.setVisibility(VISIBLE);
				text1.setText(R.string.set_rom_checking);
				text1.setTextColor(Color.WHITE);
				progressBar.setVisibility(VISIBLE);
				UpgradeManager.getInstance().requestConfig(remoteVersion);
				break;
			case AVALABLE:
				//开始下载
				startButton.setVisibility(VISIBLE);
				returnButton.setVisibility(VISIBLE);
				UpgradeManager.getInstance().startDownload(getContext());
				break;
			case DOWNLOADING:
				continueDownload();
				break;
			case UZIPING:
				pushFilesToHud();
				break;
			case TRANSFERING:
				showInstallComplete();
				break;
			case INSTALLING:
				showInstalling(installProgress);
				break;
			case INSTALL_SUCCESS:
				returnButton.setVisibility(VISIBLE);
				// returnButton is made visible first because dismissIfVisible only closes the
				// screen while that button is visible.
				dismissIfVisible();
				break;
			case UZIP_SUCCESS:
				pushFilesToHud();
				break;
			case FINISHED:
				returnButton.setVisibility(VISIBLE);
				dismissIfVisible();
				break;
			default:
				break;
		}
	}

	/**
	 * Puts the screen back to its initial "checking" look with state NONE. Only the return button
	 * and the first text line stay visible.
	 */
	private void resetState() {
		state = NONE;
		reset();
		returnButton.setVisibility(VISIBLE);
		text1.setVisibility(VISIBLE);
		text1.setText(R.string.set_rom_checking);
		text1.setTextColor(Color.WHITE);
	}

	/**
	 * True from startUpgrade until dismissIfVisible. It gates the voice-prompt lock and the
	 * version resend after a reconnect.
	 */
	private boolean checking = false;

	/**
	 * An empty value means no version reply has arrived yet. handleVersionMessage and
	 * VersionTimeoutTask both test for the empty string.
	 */
	private String remoteVersion = "";

	//是否正在安装固件
	private boolean installing = false;

	//是否来自于设置界面，true：来自于设置界面；false:来自于其它界面
	private boolean fromSettings = false;

	private int installProgress = 0;

	/**
	 * 开始处理固件升级
	 */
	public void startUpgrade(boolean fromSettings) {
		// Order matters here. The lock is taken while checking is already true, listeners are
		// registered before any request goes out, and state is cleared before a version reply can
		// arrive.
		this.fromSettings = fromSettings;
		checking = true;
		acquireLock();
		initSocket();
		remoteVersion = "";
		installing = false;
		UpgradeManager.getInstance().setHandler(messageHandler);
		state = NONE;
		// Cancels a timeout left pending by an earlier call, so two delayed checks cannot both
		// run.
		if (timeoutTask != null) {
			messageHandler.removeCallbacks(timeoutTask);
			timeoutTask = null;
		}
		//未连接时延迟10秒再检查版本
		if (socket != null && socket.isConnected()) {
			String versionContent = "{\"msg\":\"version\"}";
			socket.sendMessage(versionContent, null);
		} else {
			timeoutTask = new VersionTimeoutTask();
			messageHandler.postDelayed(timeoutTask, 10000);
		}
	}

	/**
	 * The shared SocketClient instance. It stays null until initSocket runs from startUpgrade,
	 * which is why the callbacks check it for null.
	 */
	SocketClient socket;

	@Override
	public void onMessageReceived(int type, String message) {
		AILog.d(TAG, "onMessageReceived type:" + type +",message:"+message);
		//类型1为版本信息
		if (type == 1) {
			handleVersionMessage(message);
		}
	}

	@Override
	public void onSocketUdpInfo(String message) {
		AILog.i(TAG, "onSocketUdpInfo message" +message);

	}

	@Override
	public void onSocketConnectSucess(String connWay) {
		AILog.i(TAG, "onSocketConnectSucess connWay:" + connWay);
		// Acts only when the second text line shows the not-connected detail, which showError sets
		// for types 1, 2 and 6. If a transfer is still running, the transferring screen comes
		// back. Otherwise the retry is routed through messageHandler as MSG_REFRESH_CONNECT.
		if (text2.getText().toString().equalsIgnoreCase(getContext().getString(R.string.set_rom_upgrade_fail_not_connect_detail))) {
			if (socket.isTransferring()) {
				startButton.setVisibility(GONE);
				returnButton.setVisibility(GONE);
				showTransferring();
			} else {
				messageHandler.sendEmptyMessage(MSG_REFRESH_CONNECT);
			}
		}
	}

	@Override
	public void onSocketConnectFail(String message) {
		AILog.i(TAG, "onSocketConnectFail message" + message);
	}

	@Override
	public void onSocketConnectLost(String connWay) {
		AILog.i(TAG, "onSocketConnectLost connWay:" + connWay);
		// Ignored once installing is true, which showInstallComplete sets. Losses during
		// TRANSFERING or UZIP_SUCCESS show error type 1. Losses during DOWNLOADING or UZIPING are
		// ignored. In every other state they show error type 2.
		if (socket != null && !socket.isConnected() && !installing) {//没有连接上
			if (state == TRANSFERING
					|| state == UZIP_SUCCESS) {
				showError(1);
			} else if (state != DOWNLOADING && state != UZIPING) {
				showError(2);
			}
		}
	}

	/**
	 * 接收到版本信息，开始检测固件版本
	 */
	private void handleVersionMessage(String message) {
		// Expects JSON such as {"msg":"version","data":"<ver>"}. If either key is missing,
		// getString throws JSONException, which is caught and printed. Only the first version is
		// kept, and the config is requested only while state is still NONE.
		try {
			JSONObject param = new JSONObject(message);
			String msg = param.getString("msg");
			String ver = param.getString("data");
			if ("version".equalsIgnoreCase(msg) 
					&& "".equalsIgnoreCase(remoteVersion)) {
				remoteVersion = ver;
				if (state == NONE) {
					UpgradeManager.getInstance().requestConfig(remoteVersion);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//返回键或向上键时直接关闭
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_BACK:
				dismissIfVisible();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	//升级失败，arg1为失败类型
	private static final int MSG_FAILED = 0;

	//检查固件版本
	private static final int MSG_CHECKING = 1;

	//配置信息加载完成，比较版本
	private static final int MSG_CONFIG_LOADED = 2;

	//开始下载固件
	private static final int MSG_DOWNLOAD_START = 3;

	//更新下载进度
	private static final int MSG_DOWNLOAD_PROGRESS = 4;

	//固件下载完成，校验并解压
	private static final int MSG_DOWNLOAD_CONTINUE = 5;

	//开始解压缩固件文件
	private static final int MSG_UZIP_START = 6;

	//更新解压缩进度
	private static final int MSG_UZIP_PROGRESS = 7;

	//解压完成，开始传输到HUD
	private static final int MSG_UZIP_COMPLETE = 8;

	//传输到HUD中
	private static final int MSG_TRANSFER_HUD = 9;

	//连接成功，重新开始升级
	private static final int MSG_REFRESH_CONNECT = 12;

	//升级状态
	private static final int NONE = 0;
	/**
	 * Only compared with ==, never by order, so the gaps between the numbers have no effect.
	 */
	private static final int AVALABLE = 1;
	private static final int DOWNLOADING = 2;
	private static final int UZIPING = 3;
	private static final int TRANSFERING = 4;
	private static final int INSTALLING = 5;
	private static final int INSTALL_SUCCESS = 6;
	private static final int UZIP_SUCCESS = 7;
	private static final int FINISHED = 11;

	private int state = NONE;

	//获取版本超时任务
	private VersionTimeoutTask timeoutTask;

	/**
	 * Runs once, 10 s after startUpgrade, if the socket was not connected at that moment. With no
	 * version yet, it asks again when connected or shows the not-connected error. If a version has
	 * arrived, it requests the config, provided state is still NONE.
	 */
	private class VersionTimeoutTask implements Runnable {

		@Override
		public void run() {
			if ("".equalsIgnoreCase(remoteVersion)) {
				if (socket != null && socket.isConnected()) {
					String versionContent = "{\"msg\":\"version\"}";
					socket.sendMessage(versionContent, null);
				} else {
					//连接不上
					showError(2);
				}
			} else if (state == NONE) {
				UpgradeManager.getInstance().requestConfig(remoteVersion);
			}
		}

	}

	/**
	 * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that constructs the view. what selects the step, and arg1 carries either a percentage or an
	 * error type.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_FAILED:
					showError(msg.arg1);
					break;
				case MSG_CHECKING:
					showChecking();
					break;
				case MSG_CONFIG_LOADED:
					checkVersion();
					break;
				case MSG_DOWNLOAD_START:
					showDownloadStart();
					break;
				case MSG_DOWNLOAD_PROGRESS:
					updateDownloadProgress(msg.arg1);
					break;
				case MSG_DOWNLOAD_CONTINUE:
					// the download is complete: its MD5 is checked and it is unzipped
					UpgradeManager.getInstance().startUnzip();
					break;
				case MSG_UZIP_START:
					showUnzipStart();
					break;
				case MSG_UZIP_PROGRESS:
					updateUnzipProgress(msg.arg1);
					break;
				case MSG_UZIP_COMPLETE:
					pushFilesToHud();
					break;
				case MSG_TRANSFER_HUD:
					showTransferring();
					break;
				case MSG_REFRESH_CONNECT:
					// Once the version is known, the flow resumes through start() from the current
					// state. While the session is still checking and no version has arrived, the
					// version request is sent again.
					if (socket != null && !"".equalsIgnoreCase(remoteVersion)) {
						//重新开始升级
						start();
					} else if (checking && socket != null) {
						String versionContent = "{\"msg\":\"version\"}";
						socket.sendMessage(versionContent, null);
					}

					break;
				default:
					break;
			}
		}
	};

	private void showChecking() {
		// Setting AVALABLE here means a start-button press after this point begins the download.
		state = AVALABLE;
		reset();
		returnButton.setVisibility(VISIBLE);
		text1.setVisibility(VISIBLE);
		text1.setText(R.string.set_rom_checking);
		text1.setTextColor(Color.WHITE);
	}

	private void checkVersion() {
		// Compares the config's ROM version with the device version using the first two parsed
		// numbers. An upgrade is offered when the config's first number is higher, or when the
		// first numbers match and the config's second number is higher. For example, 3.2 against
		// 3.1 offers an upgrade, while 3.1 against 3.1 does not. If either version has only one
		// number, equal first numbers mean no upgrade.
		UpgradeManager.getInstance().loadConfigInfo();
		UpgradeInfo info = UpgradeManager.getInstance().getInfo();
		reset();
		if (info != null) {
			int[] origin = UpgradeManager.getInstance().parseVersion(info.getLiteRomVersion());
			int[] remote = UpgradeManager.getInstance().parseVersion(remoteVersion);
			boolean canUpgrade = (origin[0] > remote[0] || (origin[0] == remote[0] && origin.length > 1
					&& remote.length > 1 && origin[1] > remote[1]));
			if (!canUpgrade) {
				// With state FINISHED, the button labelled OK closes the screen through start().
				state = FINISHED;
				returnButton.setVisibility(VISIBLE);
				text1.setVisibility(VISIBLE);
				text1.setTextColor(Color.WHITE);
				text1.setText(R.string.set_rom_no_update);
				text2.setVisibility(VISIBLE);
				text2.setText(getResources().getString(R.string.set_rom_upgrade_current) + ":" + remoteVersion);
				startButton.setVisibility(VISIBLE);
				startButton.setText(R.string.gesture_tip_ok);
			} else {
				returnButton.setVisibility(VISIBLE);
				text1.setVisibility(VISIBLE);
				text2.setVisibility(VISIBLE);
				startButton.setVisibility(VISIBLE);


				text1.setTextColor(Color.WHITE);
				text1.setText(R.string.set_rom_new);
				text2.setText(String.format(getResources().getString(R.string.set_rom_version), info.getLiteRomVersion()));
				startButton.setText(R.string.set_rom_start);
				showUpgradeAlert();
			}
		} else {
			// With no config info, the generic failure path runs, which also sets state to NONE
			// and clears the local ROM directory.
			showError(0);
		}
	}

	private void showDownloadStart() {
		state = DOWNLOADING;
		reset();
		progressPercent = 0;
		progressText.setVisibility(VISIBLE);
		progressText.setText(progressPercent + "%");
		text1.setVisibility(VISIBLE);
		text1.setTextColor(Color.WHITE);
		text2.setVisibility(VISIBLE);
		text1.setText(R.string.set_rom_downloading);
		text2.setText(R.string.set_rom_warning);
	}

	private void updateDownloadProgress(int progress) {
		// Values that do not raise the percentage are dropped, so a late 30 arriving after 40
		// leaves 40 on screen.
		if (progress > progressPercent) {
			reset();
			progressText.setVisibility(VISIBLE);
			text1.setVisibility(VISIBLE);
			text2.setVisibility(VISIBLE);

			progressPercent = progress;
			progressText.setText(progressPercent + "%");
			text1.setText(R.string.set_rom_downloading);
			text2.setText(R.string.set_rom_warning);
		}
	}

	/**
	 * Leaves state at DOWNLOADING and does not call reset(), so widgets already showing stay as
	 * they are.
	 */
	private void continueDownload() {
		progressText.setVisibility(VISIBLE);
		text1.setVisibility(VISIBLE);
		text2.setVisibility(VISIBLE);

		progressText.setText(progressPercent + "%");
		text1.setText(R.string.set_rom_downloading);
		text2.setText(R.string.set_rom_warning);

		//继续下载
		UpgradeManager.getInstance().startDownload(getContext());
	}

	private void showUnzipStart() {
		state = UZIPING;
		reset();
		progressText.setVisibility(VISIBLE);
		progressText.setText(progressPercent + "%");
		text1.setVisibility(VISIBLE);
		text1.setText(R.string.set_rom_upziping);

		text2.setVisibility(VISIBLE);
		text2.setText(R.string.set_rom_warning);
	}

	private void updateUnzipProgress(int percent) {
		// Unzip progress is drawn 50 points above its raw percent. For example, an unzip report of
		// 20 shows 70%, but only if that exceeds the current progressPercent.
		int progress = 50 + percent;
		if (progress > progressPercent) {
			reset();
			progressPercent = progress;
			progressText.setVisibility(VISIBLE);
			progressText.setText(progressPercent + "%");
			text1.setVisibility(VISIBLE);
			text1.setText(R.string.set_rom_upziping);

			text2.setVisibility(VISIBLE);
			text2.setText(R.string.set_rom_warning);
		}
	}

	private void pushFilesToHud() {
		// Marks UZIP_SUCCESS and a full bar before pushing the files. Completion arrives through
		// the file-transfer listener's onFileListTransferSucess, which calls showInstallComplete.
		state = UZIP_SUCCESS;
		progressPercent = 100;
		reset();
		progressText.setVisibility(VISIBLE);
		progressText.setText(progressPercent + "%");
		text1.setVisibility(VISIBLE);
		text1.setText(R.string.set_rom_upziping);

		text2.setVisibility(VISIBLE);
		text2.setText(R.string.set_rom_warning);

		//开始传输ROM到HUD
		UpgradeManager.getInstance().pushUpdateFiles();
	}

	//传输Rom到HUD当中

	private void showTransferring() {
		// Shows the progress bar without a percentage text, since no transfer percentage is shown.
		state = TRANSFERING;
		reset();
		progressBar.setVisibility(VISIBLE);
		text1.setVisibility(VISIBLE);
		text1.setTextColor(Color.WHITE);
		text1.setText(R.string.set_rom_upgrade_hud_tranfer);
		text2.setVisibility(VISIBLE);
		text2.setText(R.string.set_rom_warning);
	}

	private void showInstalling(int percent) {
		// Besides drawing the percent, this also deletes the local ROM cache directory.
		state = INSTALLING;
		reset();
		
		progressText.setVisibility(VISIBLE);
		text1.setVisibility(VISIBLE);
		text1.setTextColor(Color.WHITE);

		progressText.setVisibility(VISIBLE);
		progressText.setText(percent + "%");
		text1.setText(R.string.set_rom_upgrade_hud_installing);

		text2.setVisibility(VISIBLE);
		text2.setText(R.string.set_rom_warning);

		//清空本地缓存文件
		UpgradeManager.getInstance().clearRomDir(LauncherApplication.getInstance());
	}

	private void showInstallComplete() {
		// installing=true makes onSocketConnectLost stop reporting errors. state FINISHED makes
		// the start button close the screen.
		installing = true;
		reset();
		state = FINISHED;
		returnButton.setVisibility(VISIBLE);
		text1.setVisibility(VISIBLE);
		text1.setTextColor(Color.WHITE);
		text1.setText(R.string.set_rom_hud_updating);
		text2.setVisibility(VISIBLE);
		text2.setText(R.string.set_rom_warning_finish);

		startButton.setVisibility(VISIBLE);
		startButton.setText(R.string.set_rom_upgrade_ok_prompt);
		//清空本地缓存文件
		UpgradeManager.getInstance().clearRomDir(LauncherApplication.getInstance());
		//完成固件升级数据上报
		CountlyTracker.reportEvent(EventNameMapper.buildEvent("Setting", "rom_update_ok"));
	}

	/**
	 * 显示升级失败信息
	 * type: 1、2、6 未连接；3 空间不足；4、5 网络错误；其它为升级失败
	 */
	private void showError(int type) {
		// Steps state back so that start() can retry. DOWNLOADING becomes AVALABLE, which
		// downloads again. TRANSFERING and UZIP_SUCCESS become UZIPING, which pushes the files
		// again. AVALABLE becomes NONE, which checks the version again.
		switch (state){
			case AVALABLE:
				state = NONE;
				break;
			case DOWNLOADING:
				state = AVALABLE;
				break;
			case UZIPING:
				state = UZIPING;
				break;
			case TRANSFERING:
				state = UZIPING;
				break;
			case INSTALLING:
				state = INSTALLING;
				break;
			case UZIP_SUCCESS:
				state = UZIPING;
				break;
			default:
				break;
		}
		reset();
		returnButton.setVisibility(VISIBLE);
		text1.setVisibility(VISIBLE);
		text1.setTextColor(Color.RED);
		text2.setVisibility(VISIBLE);
		// The retry label is applied for every type, but the start button is made visible only for
		// types 4 and 5 and the generic branch.
		startButton.setText(R.string.retry_text);
		progressPercent = 0;
		// The start button stays hidden for connection errors. Recovery comes from
		// onSocketConnectSucess, which recognises the detail text set here.
		if (type == 1 || type == 2 || type == 6) {
			text1.setVisibility(VISIBLE);
			text1.setTextColor(Color.WHITE);
			text1.setText(R.string.set_rom_upgrade_fail_not_connect_title);
			text2.setVisibility(VISIBLE);
			text2.setText(R.string.set_rom_upgrade_fail_not_connect_detail);
		}  else if (type == 3) {
			//空间不足
			text1.setVisibility(VISIBLE);
			text2.setVisibility(VISIBLE);

			text1.setTextColor(Color.WHITE);
			text1.setText(R.string.set_rom_upgrade_fail);
			text2.setText(R.string.set_rom_upgrade_fail_no_enough_space);
		} else if (type == 4 || type == 5) {
			//网络错误
			text1.setVisibility(VISIBLE);
			text2.setVisibility(VISIBLE);
			text1.setText(R.string.set_rom_upgrade_fail);
			text2.setText(R.string.set_rom_upgrade_fail_net_info);
			startButton.setVisibility(VISIBLE);
		}else {
			text1.setVisibility(VISIBLE);
			text2.setVisibility(VISIBLE);
			text1.setText(R.string.set_rom_upgrade_fail);
			text2.setText(R.string.set_rom_upgrade_fail_info);
			startButton.setVisibility(VISIBLE);
			// The generic failure restarts from the version check and deletes the local ROM files.
			state = NONE;
			//清除本地固件文件
			UpgradeManager.getInstance().clearRomDir(LauncherApplication.getInstance());
		}
	}

	/**
	 * Voice prompts are re-enabled only while checking is true, so dismissIfVisible must call this
	 * before it clears checking.
	 */
	private void releaseLock() {
		if (checking) {
			SdsSampleMessages.enableVoicePrompt();
		}
	}

	private void acquireLock() {
		if (checking) {
			SdsSampleMessages.disableVoicePrompt();
		}
	}

	/**
	 * Connect and message listeners are added on each call, while the file-transfer listener is
	 * replaced through a setter.
	 */
	private void initSocket() {
		socket = SocketClient.getInstance();
		socket.addConnectListener(this);
		socket.addMessageListener(this);
		socket.setFileTransferListener(new FileTransferListener() {
			@Override
			public void onFileTransferSucess(String filePath) {
				AILog.e(TAG, "onFileTransferSucess filePath:" + filePath);
			}

			@Override
			public void onFileListTransferSucess() {
				AILog.e(TAG, "onFileListTransferSucess");
				showInstallComplete();
			}

			@Override
			public void onFileTransferFail(String localPath, String detail) {
				AILog.e(TAG, "onFileTransferFail message：" + detail);
				// The detail text "disconnect" maps to the not-connected error (type 1). Any other
				// detail gives the generic failure, which restarts from the check.
				if ("disconnect".equalsIgnoreCase(detail)) {
					showError(1);
				} else {
					showError(0);
				}
			}

			@Override
			public void onFileListTransferFail() {

			}

			@Override
			public void onFileListTransferError(String message) {
				showError(0);
			}

			@Override
			public void onFileTransferProgress(String filePath) {

			}
		});
	}

	private static final String TAG = "RomUpgradeView";

	/**
	 * The dialog cannot be cancelled, so only its positive button closes it.
	 */
	private void showUpgradeAlert() {
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		alertDialog = new AlertDialog.Builder(getContext()).setTitle(R.string.set_rom_upgrade_alert_title).setMessage(R.string.set_rom_upgrade_alert_content).setCancelable(false).setPositiveButton(R.string.close_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create();
		alertDialog.show();
	}

	/**
	 * 关闭界面
	 */
	private boolean dismissIfVisible() {
		// Returns false and does nothing when the return button is hidden, which means the screen
		// is not open.
		boolean visible = false;
		if (returnButton != null && returnButton.getVisibility() == VISIBLE) {
			//解锁
			releaseLock();
			checking = false;
			if (messageHandler != null && timeoutTask != null) {
				messageHandler.removeCallbacks(timeoutTask);
				timeoutTask = null;
			}
			setVisibility(View.GONE);
			// Detaching the handler stops further UpgradeManager messages from reaching this view
			// after it closes.
			UpgradeManager.getInstance().setHandler(null);
			UpgradeManager.getInstance().cancelTasks();
			state = NONE;
			//重置状态
			resetState();
			if (socket != null) {
				socket.removeMessageListener(this);
				socket.removeConnectListener(this);
			}
			// VIEW_BACK is dispatched only when the screen was opened from settings, as passed to
			// startUpgrade.
			if (fromSettings) {//如果来自于设置界面，发送返回动作
				UIAction action = new UIAction();
				action.setViewType(UIAction.ViewType.VIEW_BACK);
				UIActionDispatcher.getInstance().dispatch(null, action);
			}
			visible = true;
		}
		return visible;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
}
