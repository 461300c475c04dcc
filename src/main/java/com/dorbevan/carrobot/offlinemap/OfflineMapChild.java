/*
 * Drives one row of the offline map list: it inflates the row layout, shows a region's name and
 * size, and turns the region's numeric state into one of several button-and-progress looks.
 * bindProvince stores the region and posts its state through updateState to a Handler. The Handler
 * first checks OfflineMapManager2's removed queue and then picks a show method. A tap on the
 * status view dispatches on the stored state to pauseDownload, a delete dialog or startDownload.
 * startDownload runs storage and space checks, adds the name to the manager's download queue, and
 * then starts, queues or defers the download by network type.
 */
package com.dorbevan.carrobot.offlinemap;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapProvince;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.ailbs.util.RegionCodes;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.R;
import com.dorbevan.util.DeviceUtils;
import com.dorbevan.util.NetUtil;
import com.dorbevan.util.PrefHelper;

import java.util.List;

/**
 * One instance per created list row; recycled rows are rebound to other regions, so province and
 * adapter refer to whatever the latest bindProvince call passed.
 */
public class OfflineMapChild implements OnClickListener, OfflineMapProvinceListener{
    private static final String TAG = "OfflineMapChild";

    private ProgressBar progressBar;
    private View rootView;
    private Context context;
    private TextView nameView;
    private TextView sizeView;
    private TextView statusView;
    /**
     * Set only by bindProvince with a non-null argument; clicks, removal checks and the state
     * looks all read this reference.
     */
    private OfflineMapProvince province;
    private OfflineMapAdapter adapter;

    /**
     * Built with the no-argument constructor, so it delivers on the looper of the thread that
     * creates the row; updateState therefore defers the look change to that thread's queue instead
     * of applying it inline.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A region in the removed queue shows the not-downloaded look, whatever state the
            // message carries.
            if(isRemoving()){
                showNotDownloadedState();
                AILog.e(TAG, "OfflineMap is removing province name:"+province.getProvinceName());
                return;
            }
            // obj is always the boxed completeCode set by updateState.
            int completeCode = (Integer) msg.obj;
            // msg.what is the download state code of the province
            switch (msg.what) {
                case -1:
                    showContinueState();
                    break;
                case 0:
                    showDownloadingState();
                    break;
                case 1:
                    showPauseState(completeCode);
                    break;
                case 2:
                    showWaitingState();
                    break;
                case 3:
                    showContinueState();
                    break;
                case 4:
                    showDeleteState();
                    break;
                case 6:
                    showNotDownloadedState();
                    break;
                case 7:
                    showDeleteState();
                    break;
                case 101:
                case 102:
                case 103:
                    showContinueState();
                    break;
                // Any other code leaves the row's widgets as they were.
                default:
                    break;
            }
        }
    };
    /**
     * Case-insensitive scan of the manager's removed queue for the bound name. province must
     * already be bound, which holds for both callers: the handler, fed only from bindProvince, and
     * startDownload, reached only when province is set.
     */
    private boolean isRemoving() {
        boolean removing = false;
        List<String> removedQueue = OfflineMapManager2.getInstance().getRemovedQueue();
        for (int i = 0; i < removedQueue.size(); i++) {
            if(province.getProvinceName().equalsIgnoreCase(removedQueue.get(i))){
                removing = true;
                break;
            }
        }
        return removing;
    }

    /**
     * More than one city sends startDownload down the downloadByProvinceName path. A null, empty or
     * one-city list passes the province name to downloadByCityName, as the manager does.
     */
    private boolean hasMultipleCities(OfflineMapProvince province) {
        return province != null && province.getCityList() != null && province.getCityList().size() > 1;
    }

    /**
     * Root of the inflated layout; the adapter tags it with a ViewHolder and returns it as the
     * list row.
     */
    public View getView() {
        return rootView;
    }

    /**
     * Registers with OfflineMapManager2 before the views exist; the listener callbacks below are
     * empty, so the registration does not touch the widgets.
     */
    public OfflineMapChild(Context context) {
        this.context = context;
        OfflineMapManager2.getInstance().addProvinceListener(this);
        initViews();
    }

    /**
     * 初始化ItemView
     */
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so the root layout attributes in the XML are not applied as
        // LayoutParams here.
        rootView = inflater.inflate(R.layout.offlinemap_child, null);
        nameView = (TextView) rootView.findViewById(R.id.name);
        sizeView = (TextView) rootView.findViewById(R.id.name_size);
        statusView = (TextView) rootView.findViewById(R.id.download_status_image);
        // Only the status view reacts to taps, and onClick matches its id.
        statusView.setOnClickListener(this);

        progressBar = (ProgressBar) rootView.findViewById(R.id.item_pb);

    }

    public void bindProvince(OfflineMapProvince province, OfflineMapAdapter adapter) {
        // The adapter is stored even when province is null; in that case the row keeps its
        // previous name, size and state.
        this.adapter = adapter;
        if (province != null) {
            this.province = province;
        	
            // The adapter sets this name to the current location's province during loadProvinces;
            // a case-insensitive match adds the current-location suffix.
            String fullName = OfflineMapManager2.getInstance().getDownloadingName();
            // Falls back to the stored short name when RegionCodes has no full name.
            String provinceName = RegionCodes.getProvinceFullName(this.province.getProvinceName());
            if(TextUtils.isEmpty(provinceName)){
                provinceName = this.province.getProvinceName();
            }
            if (!TextUtils.isEmpty(fullName) && fullName.equalsIgnoreCase(province.getProvinceName())) {
                nameView.setText(provinceName + "(当前省市)");
            } else {
                nameView.setText(provinceName);
            }

            // Bytes to megabytes, truncated to two decimals. Example: 5,500,000 bytes is 5.2452
            // MB; times 100 is 524.52, which is cut to 524 and then divided back to 5.24, shown as
            // "5.24 M".
            double size = (int) ((double) province.getSize() / 1024d / 1024d * (double) 100) / (double) 100;
            sizeView.setText(String.valueOf(size) + " M");

            // 根据城市的下载状态设置项目界面
            updateState(province.getState(), province.getcompleteCode());
        }
    }

    /**
     * 更新item显示状态
     */
    
    private void updateState(int state, int completeCode) {
        // Writes the values back onto the bound region before posting, because showContinueState
        // and showDownloadingState read completeCode from it.
        if (province != null) {
            province.setState(state);
            province.setCompleteCode(completeCode);
        }
        // what carries the state and obj the boxed completeCode; sendMessage queues it, so the
        // look changes only after the current call returns.
        Message message = new Message();
        message.what = state;
        message.obj = completeCode;
        handler.sendMessage(message);
    }

    /**
     * 未下载状态
     */
    private void showNotDownloadedState() {
        progressBar.setVisibility(View.INVISIBLE);
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(R.string.set_offline_map_item_download);
        statusView.setTextColor(context.getResources().getColor(R.color.white));
    }

    /**
     * 排队等待下载状态
     */
    private void showWaitingState() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_horizontal_radius_pause));
        // Waiting always shows an empty bar with the pause drawable, whatever the stored
        // completeCode.
        progressBar.setProgress(0);
        statusView.setVisibility(View.VISIBLE);
        statusView.setTextColor(context.getResources().getColor(R.color.white));
        statusView.setText(R.string.set_offline_map_download_waiting);
    }

    /**
     * 下载暂停或等待下载状态
     */
    private void showContinueState() {
        // Uses the bound region's completeCode, or 0 before any region is bound, so the bar shows
        // the saved progress.
        int completeCode = 0;
        if (province != null) {
            completeCode = province.getcompleteCode();
        }
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_horizontal_radius_pause));
        progressBar.setProgress(completeCode);
        statusView.setVisibility(View.VISIBLE);
        statusView.setTextColor(context.getResources().getColor(R.color.color_5db847));
        statusView.setText(R.string.set_offline_map_item_continue);
    }

    /**
     * 下载完成状态
     */
    private void showDeleteState() {
        progressBar.setVisibility(View.INVISIBLE);
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(R.string.set_offline_map_item_delete);
        statusView.setTextColor(context.getResources().getColor(R.color.text_red_color));
    }

    /**
     * 暂停下载状态
     */
    private void showPauseState(int completeCode) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_horizontal_radius_start));
        // Draws a full bar with the start drawable and the same label as the downloading look.
        progressBar.setProgress(100);
        statusView.setVisibility(View.VISIBLE);
        statusView.setTextColor(context.getResources().getColor(R.color.white));
        statusView.setText(R.string.set_offline_map_item_pause);
    }

    /**
     * 下载中状态
     */
    private void showDownloadingState() {
        // Does nothing until a region is bound, because the progress comes from it.
        if (province != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_horizontal_radius_start));
            progressBar.setProgress(province.getcompleteCode());
            statusView.setVisibility(View.VISIBLE);
            statusView.setTextColor(context.getResources().getColor(R.color.white));
            statusView.setText(R.string.set_offline_map_item_pause);
        }
    }
    
    /**
     * 暂停下载
     */
    private synchronized void pauseDownload() {
        // The user-paused flag is recorded before the manager stops; startDownload clears it again
        // only when a Wi-Fi download call succeeds.
        PrefHelper.setOfflineMapUserPaused(context, true);
        OfflineMapManager2.getInstance().stopDownload();
        AILog.e(TAG, "OfflineMap pauseDownload name:"+(province != null ? province.getProvinceName():"null"));
    }

    /**
     * 开始下载
     */
    private synchronized void startDownload(final OfflineMapProvince province) {
        
        // The guards run in this order and each returns early: a queued removal (log only), an
        // unusable offline map directory (toast), then too little space for the region size
        // (dialog type 4).
        if(isRemoving()){
            AILog.e(TAG, "OfflineMap is removing province name:"+this.province.getProvinceName());
            return;
        }
        // 检测SDCARD是否存在
        if (OfflineMapManager2.getInstance().isOfflineMapDirNotWorking()) {
            Toast.makeText(LauncherApplication.getContext(), R.string.set_offline_download_sdcard_out, Toast.LENGTH_LONG).show();
            return;
        }
        // 检测SDCARD的剩余空间
        if (!DeviceUtils.hasEnoughSpace(province.getSize())) {
            // Both callbacks are empty; the row's look is not changed on this path.
            OfflineMapDialog.showConfirmDialog(context, this.province, 4, R.string.set_offline_dialog_content_sdcard_space_not_enough, new OfflineMapDialog.OfflineDialogCallback() {
                @Override
                public void onConfirm() {

                }

                @Override
                public void onCancel() {

                }
            });

            return;
        }
        boolean multipleCities = hasMultipleCities(province);
        if (!multipleCities) {
            try {
                // The name is queued before any network check, so every path below reads a queue
                // that already contains it.
                OfflineMapManager2.getInstance().addDownloadProvince(province.getProvinceName());
                // 检测网络状态
                final  List<String> downloadQueue = OfflineMapManager2.getInstance().getDownloadQueue();
                
                if (NetUtil.isWifiConnected(LauncherApplication.getContext())) {
                    // Only the name at the head of the queue goes on to downloadByCityName; any
                    // other name just shows waiting.
                    if(downloadQueue !=  null && downloadQueue.size() > 0 && !province.getProvinceName().equalsIgnoreCase(downloadQueue.get(0))){
                        showWaitingState();
                        AILog.e(TAG, "OfflineMap startDownload add queue name:"+province.getProvinceName());
                        return;
                    }
                    // wifi网络
                    OfflineMapManager2.getInstance().downloadByCityName(province.getProvinceName());
                    // Starting a Wi-Fi download clears the flag that pauseDownload set.
                    PrefHelper.setOfflineMapUserPaused(context, false);
                    showDownloadingState();                    
                    AILog.e(TAG, "OfflineMap startDownload name:"+province.getProvinceName()+",isProvince:false");
                } else if (NetUtil.isMobileConnected(LauncherApplication.getContext())) {

                    // When another region heads the queue on mobile data, the row shows waiting
                    // and a toast instead of the confirmation dialog.
                    if(downloadQueue !=  null && downloadQueue.size() > 0 && !province.getProvinceName().equalsIgnoreCase(downloadQueue.get(0))){
                        showWaitingState();
                        
                        Toast.makeText(LauncherApplication.getContext(), R.string.set_offline_download_net_4G_prompt, Toast.LENGTH_LONG).show();

                        return;
                    }
                    // wap网络
                    OfflineMapDialog.showConfirmDialog(context, this.province, 3, R.string.set_offline_dialog_content_network_not_wifi, new OfflineMapDialog.OfflineDialogCallback() {
                        @Override
                        public void onConfirm() {
                            if(downloadQueue != null && downloadQueue.size() > 0 && province.getProvinceName().equalsIgnoreCase(downloadQueue.get(0))){
                                showDownloadingState();                                
                            }                            
                        }

                        @Override
                        public void onCancel() {

                        }
                    });

                }
                else {
                    // With no network, the row shows waiting when behind another region, or the
                    // continue look with saved progress when it heads the queue.
                    if(downloadQueue !=  null && downloadQueue.size() > 0 && !province.getProvinceName().equalsIgnoreCase(downloadQueue.get(0))){
                        showWaitingState();
                    }
                    else {
                        showContinueState();
                    }
                    
                    Toast.makeText(LauncherApplication.getContext(), R.string.set_offline_download_net_error, Toast.LENGTH_LONG).show();

                }

            } catch (AMapException e) {
                e.printStackTrace();
                // On a manager failure the row falls back to the continue look; the stored state
                // is not changed, so the next tap dispatches on the old value.
                showContinueState();
                AILog.e(TAG, "OfflineMap startDownload name:"+province.getProvinceName()+",exception:"+e.getErrorMessage()+",isProvince:false");
            }

        } else {
            try {
                // This branch is the same as the one above, except that on Wi-Fi it calls
                // downloadByProvinceName for multi-city provinces.
                OfflineMapManager2.getInstance().addDownloadProvince(province.getProvinceName());
                
                final  List<String> downloadQueue = OfflineMapManager2.getInstance().getDownloadQueue();
                
                if (NetUtil.isWifiConnected(LauncherApplication.getContext())) {
                    if(downloadQueue !=  null && downloadQueue.size() > 0 && !province.getProvinceName().equalsIgnoreCase(downloadQueue.get(0))){
                        showWaitingState();
                        AILog.e(TAG, "OfflineMap startDownload add queue name:"+province.getProvinceName());
                        return;
                    }
                    // wifi网络
                    OfflineMapManager2.getInstance().downloadByProvinceName(province.getProvinceName());
                    PrefHelper.setOfflineMapUserPaused(context, false);
                    showDownloadingState();                    
                    AILog.e(TAG, "OfflineMap startDownload name:"+province.getProvinceName()+",isProvince:true");
                } else if (NetUtil.isMobileConnected(LauncherApplication.getContext())) {
                    if(downloadQueue !=  null && downloadQueue.size() > 0 && !province.getProvinceName().equalsIgnoreCase(downloadQueue.get(0))){
                        showWaitingState();
                        
                        Toast.makeText(LauncherApplication.getContext(), R.string.set_offline_download_net_4G_prompt, Toast.LENGTH_LONG).show();

                        return;
                    }
                    // wap网络
                    OfflineMapDialog.showConfirmDialog(context, this.province, 3, R.string.set_offline_dialog_content_network_not_wifi, new OfflineMapDialog.OfflineDialogCallback() {
                        @Override
                        public void onConfirm() {
                            if(downloadQueue != null && downloadQueue.size() > 0 && province.getProvinceName().equalsIgnoreCase(downloadQueue.get(0))){
                                showDownloadingState();                                
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });

                }
                else {
                    if(downloadQueue !=  null && downloadQueue.size() > 0 && !province.getProvinceName().equalsIgnoreCase(downloadQueue.get(0))){
                        showWaitingState();
                    }
                    else {
                        showContinueState();
                    }
                    
                    Toast.makeText(LauncherApplication.getContext(), R.string.set_offline_download_net_error, Toast.LENGTH_LONG).show();

                }

            } catch (AMapException e) {
                e.printStackTrace();
                showContinueState();
                AILog.e(TAG, "OfflineMap startDownload name:"+province.getProvinceName()+",exception:"+e.getErrorMessage()+",isProvince:true");
            }
        }

    }
    /**
     * Time of the last accepted tap; ignored taps do not update it.
     */
    private long lastClickTime = 0l;
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.download_status_image:
                // 检测SDCARD是否存在
                if (OfflineMapManager2.getInstance().isOfflineMapDirNotWorking()) {
                    Toast.makeText(LauncherApplication.getContext(), R.string.set_offline_download_sdcard_out, Toast.LENGTH_LONG).show();
                    return;
                }
               
                // Taps under 500 ms after the last accepted one are ignored. Taps at 0, 300 and
                // 600 ms accept the first and third, since 600 - 0 is not under 500.
                if(System.currentTimeMillis() - lastClickTime  < 500){
                    
                    return;
                }
                
                lastClickTime = System.currentTimeMillis();
                if (this.province != null) {
                    // The action follows the state stored on the region, set by loadProvinces and
                    // bindProvince, not the look currently shown.
                    int state = province.getState();
                    int completeCode = province.getcompleteCode();
                    AILog.e(TAG, "user click name:"+province.getProvinceName()+"state:"+state+",completeCode:"+completeCode);
                    switch (state) {
                        // States 0 and 1 both pause through the manager.
                        case 0:
                            pauseDownload();
                            break;
                        case 1:
                            pauseDownload();
                            break;
                        case 4:
                        case 7:
                            // Opens the delete confirmation with dialog type 5 and empty
                            // callbacks.
                            OfflineMapDialog.showConfirmDialog(context, this.province, 5, R.string.set_offline_dialog_content_delete, new OfflineMapDialog.OfflineDialogCallback() {
                                @Override
                                public void onConfirm() {

                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                            break;
                        case 103:
                            // State 103 checks free space before calling startDownload, which
                            // repeats the same check with the same dialog.
                            if (!DeviceUtils.hasEnoughSpace(province.getSize())) {
                                OfflineMapDialog.showConfirmDialog(context, this.province, 4, R.string.set_offline_dialog_content_sdcard_space_not_enough, new OfflineMapDialog.OfflineDialogCallback() {
                                    @Override
                                    public void onConfirm() {

                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                            } else {
                                startDownload(this.province);
                            }
                            break;
                        default:
                            // Every other state, including -1, 2, 3, 6, 101 and 102, goes through
                            // startDownload and its guards.
                            startDownload(this.province);
                            break;
                    }
                }
                break;
            default:
                break;
        }
    
    }

    /**
     * Empty: the row ignores manager callbacks, so its look changes only through bindProvince, a
     * click or startDownload.
     */
    @Override
    public void onProvinceNameChanged(String s) {
        
    }

    /**
     * Also empty; the region passed here is not stored.
     */
    @Override
    public void onProvinceChanged(OfflineMapProvince province) {
        
    }

}
