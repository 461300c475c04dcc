/*
 * Receives the province changes OfflineMapManager2 sends while working through its queue.
 */
package com.dorbevan.carrobot.offlinemap;

import com.amap.api.maps.offlinemap.OfflineMapProvince;

public interface OfflineMapProvinceListener {
    void onProvinceChanged(OfflineMapProvince province);

    void onProvinceNameChanged(String name);
}
