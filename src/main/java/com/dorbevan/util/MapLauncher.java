/*
 * Hands a POI destination to an external navigation app through a deep-link URI: Baidu Maps by its
 * URI scheme alone, Amap by a VIEW intent pinned to its package.
 */
package com.dorbevan.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dorbevan.ailbs.bean.PoiInfo;

/**
 * 打开地图相关功能.
 **/
public class MapLauncher {
    /**
     * 使用百度地图App进行导航
     */
    public static void startBaiduNavigation(PoiInfo poiInfo, Context context) {
        StringBuffer stringBuffer = new StringBuffer("baidumap://map/direction?destination=");
        // The destination is written as latitude,longitude.
        stringBuffer.append(poiInfo.getLatitude()+","+poiInfo.getLongitude());
        Uri uri = Uri.parse(stringBuffer.toString());
        Intent intent = new Intent();
        intent.setData(uri);
        // startActivity throws ActivityNotFoundException when no installed app handles the URI.
        context.startActivity(intent);
    }

    public static void startAmapRoute(PoiInfo poiInfo, Context context) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("androidamap://route?sourceApplication=").append(
                "com.dorbevan.carrobot");
        // Only the name is URL-encoded, since it may hold spaces or non-ASCII text; the numbers
        // need no encoding.
        stringBuffer.append("&dlat=").append(poiInfo.getLatitude())
                    .append("&dlon=").append(poiInfo.getLongitude())
                    .append("&dname=").append(Uri.encode(poiInfo.getName()))
                    .append("&dev=").append(1).append("&m=1&t=2");
        Intent intent_route = new Intent("android.intent.action.VIEW",
                Uri.parse(stringBuffer.toString()));
        // Pinned to the Amap package, so no other app opens it and the call throws if that app is
        // missing.
        intent_route.setPackage("com.autonavi.minimap");
        intent_route.addCategory("android.intent.category.DEFAULT");
        context.startActivity(intent_route);
    }
}
