/*
 * Builds the list of offline map regions shown in a ListView and works out each entry's display
 * state. loadProvinces orders the manager's provinces by RegionCodes id. A multi-city province
 * gets a combined completeCode and state from its cities, and a single-city entry is turned into a
 * province by cityToProvince. In both cases the manager's download queue and removed queue can
 * then override that state. It also finds the province of the current location, hands it to
 * OfflineMapManager2 as the downloading name and moves that entry to the second slot, while
 * getView binds each entry to an OfflineMapChild row.
 */
package com.dorbevan.carrobot.offlinemap;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapProvince;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.ailbs.util.RegionCodes;
import com.dorbevan.carrobot.amap.LocationManager2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Row views are created only in getView; the constructor and refresh() rebuild the data and then
 * notify the ListView.
 */
public class OfflineMapAdapter extends BaseAdapter {
    private static final String TAG = "OfflineMapAdapter";

    /**
     * Stored as the row view's tag, so a recycled convertView leads back to the OfflineMapChild
     * that owns its widgets.
     */
    public final class ViewHolder {
        public OfflineMapChild itemView;
    }

    /**
     * Backing list for getCount and getItem; loadProvinces empties and refills this same list
     * object rather than replacing it.
     */
    private List<OfflineMapProvince> provinces = new ArrayList<OfflineMapProvince>();
    /**
     * Last OfflineMapChild created by getView; each new row overwrites it, so it refers to one row
     * only.
     */
    private OfflineMapChild currentItemView;
    private Context context;
    /**
     * Kept across loads: when there is no current POI or its city name is empty, the previous
     * value stays in use.
     */
    private String currentLocationProvince;
    /**
     * Fetched once in the constructor; refresh() recomputes from this same list reference instead
     * of asking the manager again.
     */
    ArrayList<OfflineMapProvince> allProvinces = null; 

    public OfflineMapAdapter(Context context) {
        this.context = context;
        allProvinces = OfflineMapManager2.getInstance().getOfflineMapProvinceList();
        
        loadProvinces();
    }

    
    public void refresh(){
        loadProvinces();
    }
    
    /**
     * Step order matters: within each branch the queue overrides run after the city-derived state,
     * and the removed-queue check runs last, so a removed entry always ends in state 6.
     */
    private void loadProvinces() {
        // One slot per id from RegionCodes.getProvinceId, so the later loop yields entries in id
        // order; a later province with the same id replaces the earlier one, and names with id -1
        // are dropped.
        OfflineMapProvince[] provinceList = new OfflineMapProvince[36];
        
        
        // Empties the existing list in place; the rebuilt entries are added back in one addAll at
        // the end.
        if(provinces != null){
            for (Iterator<OfflineMapProvince> iterator = provinces.iterator(); iterator.hasNext();) {
                OfflineMapProvince province = iterator.next();
                iterator.remove();
            }
        }
        
        //将所有省市加入到省列表中
        for (int i = 0; allProvinces != null && i < allProvinces.size(); i++) {
            OfflineMapProvince offlineMapProvince = allProvinces.get(i);
            int provinceID = RegionCodes.getProvinceId(offlineMapProvince.getProvinceName());
            if(provinceID != -1){
                provinceList[provinceID] = offlineMapProvince;
            }
        }
        
        //获取当前定位的省名称
        PoiInfo poiinfo = LocationManager2.getInstance().getCurrentPoi();
        if(poiinfo != null && !TextUtils.isEmpty(poiinfo.getCityName())){
            currentLocationProvince = RegionCodes.getValue(poiinfo.getCityName());
        }
        
                
        // OfflineMapChild.bindProvince compares each entry's name with this value to add the
        // current-location suffix, so it is set before notifyDataSetChanged rebinds the rows.
        OfflineMapManager2.getInstance().setDownloadingName(currentLocationProvince);
        
        //根据下载队列设置省列表的状态
         List<OfflineMapProvince> ret = new ArrayList<OfflineMapProvince>();
        for (int i = 0; i < provinceList.length; i++) {
            if(provinceList[i] == null){
                continue;
            }
            OfflineMapProvince province = provinceList[i];
            // Names without a city id are treated as provinces and get a state built from their
            // cities; names with a city id take the else branch and are represented by their first
            // city.
            if(RegionCodes.getCityId(province.getProvinceName()) == -1){//判断是否是省
                ArrayList<OfflineMapCity> citiesList = province.getCityList();
                
                Long allsize = province.getSize();
                Long downloadingSize = 0l;
                // State stays 6 unless some city is in state 0 or 1, both of which set it to 0.
                // The flags leave -2 only when a city is waiting (2) or in one of the listed error
                // codes (3).
                int state = 6;
                int waitingFlag = -2;
                int errorFlag = -2;
                for (int j = 0; citiesList != null && j < citiesList.size(); j++) {
                    
                    OfflineMapCity city = citiesList.get(j);
                    AILog.e(TAG, "notifyCityChange get province name:" + province.getProvinceName()+",city name:"+city.getCity()+",state: "+city.getState() + ",completeCode:"+city.getcompleteCode());
                    // Cities in state 4 or 1 count their full size, a state 0 city counts its
                    // completeCode percent of its size, and other states add nothing.
                    if(city.getState() == 4){
                        downloadingSize += city.getSize();
                    }
                    else if(city.getState() == 1){
                        downloadingSize += city.getSize();
                        if(city.getState() == 1){
                            state = 0;
                        }
                    }
                    else if(city.getState() == 0){
                        // Integer division truncates: completeCode 37 on a 1,000,001-byte city
                        // gives 37,000,037 / 100 = 370,000.
                        downloadingSize +=  city.getcompleteCode() * city.getSize()/100;
                        state = 0;
                    }
                    else if(city.getState() == 2){
                        waitingFlag = 2;
                    }
                    else if(city.getState() == 3
                            || city.getState() == 102
                            || city.getState() == 101
                            || city.getState() == 103
                            || city.getState() == -1) {
                        errorFlag = 3;
                    }
                }
                
                // Share of the province size covered. Example: size 200, with one state 4 city of
                // 100 and one state 0 city of 100 at 50%, gives 100 + 50 = 150, and 150/200*100 =
                // 75. The int cast truncates, so 99.9 becomes 99.
                int completeCode = (int)((double)downloadingSize/(double)allsize*100);
                province.setCompleteCode(completeCode);
                
                List<String> needDownLoadedList = OfflineMapManager2.getInstance().getDownloadQueue();
                // Full coverage wins over every per-city state.
                if(completeCode== 100){
                    state = 4;
                }
                else if(state != 0 && completeCode > 0 && completeCode < 100){
                    if(waitingFlag == 2){
                        state = 3;
                    }
                    else if(errorFlag != 3 && state != 6){
                        if(needDownLoadedList != null && needDownLoadedList.size() > 0
                                && province.getProvinceName().equalsIgnoreCase(needDownLoadedList.get(0))){
                            state = 0;
                        }
                    }
                    else{
                        state = 3;
                    }
                }
                else if(needDownLoadedList != null && needDownLoadedList.size() > 0
                        && province.getProvinceName().equalsIgnoreCase(needDownLoadedList.get(0))){
                    state = errorFlag != 3 && state != 6 && waitingFlag != 2 ? 0 : 3;
                }
                
                
                
                // Any queue position after the head marks the entry as waiting (2), overriding the
                // values set above.
                if(needDownLoadedList != null && needDownLoadedList.size() > 1){
                    for (int z = 1; z < needDownLoadedList.size(); z++) {
                        String prov = needDownLoadedList.get(z);
                        AILog.e(TAG, "notifyCityChange needDownLoadedList province name:"+ prov + ", currentProvince: "+province.getProvinceName());
                        
                        if(province.getProvinceName().equalsIgnoreCase(prov)){
                            state = 2;
                            break;
                        }
                        
                    }
                }
                
                List<String> removedQueue = OfflineMapManager2.getInstance().getRemovedQueue();
                
                // A name in the removed queue, matched case-insensitively, resets the entry to 6
                // whatever was computed before.
                for (int z = 0; z < removedQueue.size(); z++) {
                    String prov = removedQueue.get(z);
                    if(province.getProvinceName().equalsIgnoreCase(prov)){
                        state = 6;
                        break;
                    }                    
                }
                
                province.setState(state);
                
                
                AILog.e(TAG, "notifyCityChange set province name:" + province.getProvinceName()+",state: "+province.getState() + ",completeCode:"+province.getcompleteCode()+",allsize:"+allsize+",downloadingSize:"+downloadingSize+",completeCode:"+completeCode);
                
            }
            else{
                // The entry becomes a fresh OfflineMapProvince copied from its first city, so its
                // state and completeCode come from that city and the list holds a new object, not
                // the manager's province.
                OfflineMapCity firstCity = province.getCityList().get(0);
                province = cityToProvince(firstCity);
                
                AILog.e(TAG, "notifyCityChange get city name:" + province.getProvinceName()+",state: "+province.getState() + ",completeCode:"+province.getcompleteCode());
                
                List<String> needDownLoadedList = OfflineMapManager2.getInstance().getDownloadQueue();
                if(needDownLoadedList != null && needDownLoadedList.size() > 0
                        && province.getProvinceName().equalsIgnoreCase(needDownLoadedList.get(0))){
                    // At the head of the queue, a city in state 6 or 2 is shown as 3; any other
                    // state keeps the city's value.
                    if(province.getState() == 6){
                        province.setState(3);
                    }
                    else if(province.getState() == 2){
                        province.setState(3);
                    }
                }
                
                if(needDownLoadedList != null && needDownLoadedList.size() > 1){
                    for (int z = 1; z < needDownLoadedList.size(); z++) {
                        
                        String prov = needDownLoadedList.get(z);
                        
                        if(province.getProvinceName().equalsIgnoreCase(prov)){
                            province.setState(2);
                            break;
                        }                        
                    }
                }
                
                List<String> removedQueue = OfflineMapManager2.getInstance().getRemovedQueue();
                
                for (int z = 0; z < removedQueue.size(); z++) {
                    String prov = removedQueue.get(z);
                    if(province.getProvinceName().equalsIgnoreCase(prov)){
                        province.setState(6);
                        break;
                    }                    
                }
                
                
                
                AILog.e(TAG, "notifyCityChange set city name:" + province.getProvinceName()+",state: "+province.getState() + ",completeCode:"+province.getcompleteCode());
                
                
            }
            
            // Inserting at index 1 puts the current-location entry right after the first entry
            // collected so far, and later entries are appended behind it, so it ends second in the
            // final list.
            if(!TextUtils.isEmpty(currentLocationProvince) && province.getProvinceName().equalsIgnoreCase(currentLocationProvince)){
                ret.add(1,province);
            }
            else{
                ret.add(province);
            }
            AILog.d(TAG, "notifyCityChange last name:" + province.getProvinceName()+",state: "+province.getState() + ",completeCode:"+province.getcompleteCode()+",currentLocationProvince:"+currentLocationProvince);
        }
        this.provinces.addAll(ret);
        
        notifyDataSetChanged();
        
        
    }

    /**
     * 获取Item个数 *
     */
    @Override
    public int getCount() {
        return provinces.size();
    }

    /**
     * 获取Item内容 *
     */
    @Override
    public Object getItem(int position) {
        return provinces.get(position);
    }

    /**
     * 获取ItemID *
     */
    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift whenever loadProvinces reorders or resizes the
        // list.
        return position;
    }

    /**
     * 获取当前项目显示类型 *
     */

    @Override
    public int getItemViewType(int position) {
        // Single row layout: every position uses the same view type.
        return 0;
    }

    /**
     * 获取View *
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        // A recycled row already carries its ViewHolder tag, so only new rows create an
        // OfflineMapChild, which also registers itself with OfflineMapManager2.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            currentItemView = new OfflineMapChild(context);
            view = currentItemView.getView();
            holder.itemView = currentItemView;
            view.setTag(holder);
            convertView = view;
        }
        OfflineMapProvince province = (OfflineMapProvince) getItem(position);
        // Rebinding on every call is what makes a recycled row show the entry at this position.
        holder.itemView.bindProvince(province,this);
        return convertView;
    }

    /**
     * 获取城市对应的省份城市
     */
    public OfflineMapProvince cityToProvince(OfflineMapCity city) {
        // Only the name, size, completeCode, state and url are copied; no city list is set on the
        // result.
        OfflineMapProvince changedProvince = new OfflineMapProvince();
        changedProvince.setProvinceName(city.getCity());
        changedProvince.setSize(city.getSize());
        changedProvince.setCompleteCode(city.getcompleteCode());
        changedProvince.setState(city.getState());
        changedProvince.setUrl(city.getUrl());

        return changedProvince;
    }

}
