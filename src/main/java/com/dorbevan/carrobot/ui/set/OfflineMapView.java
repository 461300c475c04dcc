/*
 * Settings page for offline map data: it shows the storage size, a Wi-Fi auto-download switch and
 * a city list backed by OfflineMapAdapter. show registers this view as a status listener with
 * OfflineMapManager2. If the map data is not valid yet, show displays a blocking spinner until
 * onInitFinished builds the list. Download, update and remove callbacks each refresh the adapter
 * once it exists. closePage first closes an open OfflineMapDialog; otherwise it unregisters,
 * notifies pageBackListener and hides the page.
 */
package com.dorbevan.carrobot.ui.set;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.amap.api.maps.MapsInitializer;
import com.dorbevan.ailbs.util.RegionCodes;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.callback.VoidCallback;
import com.dorbevan.carrobot.offlinemap.OfflineMapAdapter;
import com.dorbevan.carrobot.offlinemap.OfflineMapDialog;
import com.dorbevan.carrobot.offlinemap.OfflineMapManager2;
import com.dorbevan.carrobot.offlinemap.OfflineTaskListener;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.util.DeviceUtils;
import com.dorbevan.util.PrefHelper;

/**
*	离线地图界面
*/
public class OfflineMapView extends RelativeLayout implements View.OnClickListener, OfflineTaskListener {

	private ImageButton backButton;
	/**
	 * closePage calls this to let the containing page switch back; it may be left null.
	 */
	private VoidCallback pageBackListener;
	
	private ToggleButton wifiAutoToggle;
	
	private TextView sdcardTypeText;
	private TextView sdcardSizeText;
	
	/** 城市列表*/
	private ListView listView;
	private OfflineMapAdapter adapter;

	private ProgressDialog progressDialog;
	
	public OfflineMapView(Context context) {
		super(context);
	}
	
	public OfflineMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public OfflineMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView();
	}
	
	private void initView() {
		backButton = (ImageButton) findViewById(R.id.ib_offline_map_back);
		backButton.setOnClickListener(this);
		
		wifiAutoToggle = (ToggleButton) findViewById(R.id.tb_offline_wifi_auto_state);
		// The stored value is applied before the listener is attached, so setting the initial
		// state does not write it back to preferences.
		wifiAutoToggle.setChecked(PrefHelper.isOfflineMapWifiAuto(getContext()));
		wifiAutoToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					PrefHelper.setOfflineMapWifiAuto(getContext(), true);
				} else {
					PrefHelper.setOfflineMapWifiAuto(getContext(), false);
				}
			}
		});
		
		sdcardTypeText = (TextView) findViewById(R.id.tv_offline_sdcard_type);
		sdcardSizeText =  (TextView) findViewById(R.id.tv_offline_sdcard_size);
		
		listView = (ListView) findViewById(R.id.id_listview_offline);
	}
	
	@Override
	protected void onAttachedToWindow() {
		// This only calls super; listener registration is handled in show and closePage instead.
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	public void show() {
		//清除离线红点
		PrefHelper.setOfflineMapRedPoint(getContext(), false);
		// The listener is registered before the validity check, so an onInitFinished that arrives
		// right after the check is still received.
		OfflineMapManager2.getInstance().addStatusListener(this);
		SdsSampleMessages.disableVoicePrompt();
		setVisibility(View.VISIBLE);
		refreshStorageInfo();
		if(OfflineMapManager2.getInstance().isOfflineMapValid()) {
			// The adapter is built once; later visits only refresh it.
			if(adapter == null) {
				adapter = new OfflineMapAdapter(getContext());
				listView.setAdapter(adapter);
			} else {
				adapter.refresh();
			}
		} else {
			// Without valid data there is no list yet; the spinner stays until onInitFinished
			// dismisses it.
			showProgressDialog();
		}
	}
	
	private void refreshStorageInfo() {
		// The directory is set up before MapsInitializer.sdcardDir is read for the sizes below.
		DeviceUtils.initOfflineMapDir(getContext());
		String totalSize = Formatter.formatFileSize(LauncherApplication.getAppContext(), DeviceUtils.getTotalSize(MapsInitializer.sdcardDir));
		String availabelSize = Formatter.formatFileSize(LauncherApplication.getAppContext(), DeviceUtils.getAvailableSize(MapsInitializer.sdcardDir));
		// The string resource takes the available size first and the total size second, each
		// already formatted by Formatter.formatFileSize (for example "1.50 GB").
		String showSizeValue = getContext().getResources().getString(R.string.set_offline_map_sdcard_type_size, availabelSize, totalSize);
		sdcardSizeText.setText(showSizeValue);
		AILog.d("OfflineMapView", "offlineMapDir:" + MapsInitializer.sdcardDir + ",totalSize:" + totalSize + ",availabelSize:" + availabelSize);
	}
	
	/**
	 *	通知主页面返回 
	 */
	public void closePage() {
		//如果正在显示对话框,则先关闭对话框
		if(OfflineMapDialog.isDialogShowing()) {
			OfflineMapDialog.dismissDialog();
		} else {
			OfflineMapManager2.getInstance().removeStatusListener(this);
			//回到之前的页面
			if(pageBackListener != null) {
				pageBackListener.call();
			}
			setVisibility(View.GONE);
			SdsSampleMessages.enableVoicePrompt();
		}
	}
	
	public void setOnPageBackListener(VoidCallback pageBackListener) {
		this.pageBackListener = pageBackListener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_offline_map_back:
			closePage();
			break;
		default:
			break;
		}
	}
	

	
	@Override
	public void onInitFinished() {
		// The list is built only while the page is visible; if init finishes while the page is
		// hidden, show builds it later. The spinner is dismissed in both cases.
		if(this.getVisibility() == View.VISIBLE) {
			if(adapter == null) {
				adapter = new OfflineMapAdapter(getContext());
				listView.setAdapter(adapter);
			} else {
				adapter.refresh();
			}
			
		}
		//关闭等待对话框
		dismissProgressDialog();
	}

	@Override
	public void onDownload(int status, int completeCode,
			String downName) {
		// completeCode is logged as a percentage next to the readable status and region names.
		AILog.d("OfflineMapView", "status:" + status + "==>" + RegionCodes.getStatusName(status) + ",completeCode: " + completeCode + "%,downName:" + downName + ",provinceName:" + RegionCodes.getValue(downName));
		refreshAdapter();
	}

	@Override
	public void onCheckUpdate(boolean hasNew, String name) {
		AILog.d("OfflineMapView", "onCheckUpdate hasNew:" + hasNew + ",name:" + name + ",thread name:" + Thread.currentThread().getName());
		refreshAdapter();
	}

	@Override
	public void onRemove(boolean remove, String name, String describe) {
		AILog.d("OfflineMapView", "onRemove success:" + remove + ",name:" + name + ",describe:" + describe + ",thread name:" + Thread.currentThread().getName());
		refreshAdapter();
	}
	
	/**
	 * Events that arrive before the adapter exists are dropped; show or onInitFinished builds the
	 * list from current data later.
	 */
	private void refreshAdapter () {
		if(adapter != null) {
			adapter.refresh();
		}
	}
	
	/**
	 *	离线地图数据下载过程中的提醒对话框
	 */
	private void showProgressDialog() {
		// The dialog is created once and reused. Because it cannot be cancelled, only
		// onInitFinished closes it.
		if(progressDialog == null) {
			progressDialog = new ProgressDialog(getContext());
		}
		progressDialog.setMessage(getContext().getResources().getString(R.string.set_offline_map_dialog_progress_content));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(false);

		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	private void dismissProgressDialog() {
		// The null check covers onInitFinished arriving when no spinner was ever shown.
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
	}

}
