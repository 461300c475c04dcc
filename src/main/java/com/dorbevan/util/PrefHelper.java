/*
 * Stores and reads app settings and small pieces of state as key/value pairs in three private
 * SharedPreferences files: "hud" for most keys, "setting" for navigation and map settings, and
 * "FmState" for one FM flag. Each setter opens an editor, writes one key (two in setVehicleRatios)
 * and calls commit(), so the value is on disk when the call returns. Each getter returns a fixed
 * default when the key was never written. POI values are stored as JSON text under the given key
 * plus "_new". Counters are stored by reading the current value, adding one and writing it back.
 * Key strings must stay exactly as written, or values saved earlier can no longer be found.
 */
package com.dorbevan.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.ailbs.route.base.RouteStrategy;
import com.dorbevan.carrobot.R;

import org.json.JSONException;

public class PrefHelper {

    public static SharedPreferences getHudPreferences(Context context) {
        // Most keys in this class live in the "hud" file, so renaming it would orphan all of
        // their stored values.
        return context.getSharedPreferences("hud", Context.MODE_PRIVATE);
    }

    /**
     * Keys here are separate from the "hud" file, so a key written through one file cannot be read
     * through the other.
     */
    public static SharedPreferences getSettingPreferences(Context context) {
        return context.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    /**
     * In this class, only the isFirstSetFmTx flag is stored in this file.
     */
    public static SharedPreferences getFmStatePreferences(Context context) {
        return context.getSharedPreferences("FmState", Context.MODE_PRIVATE);
    }

    public static boolean isCutAudioLoaded(Context context) {
        boolean loaded = false;
        SharedPreferences pref = getHudPreferences(context);
        if (pref != null) {
            // Returns false until true is stored under this key; this class only reads it.
            loaded = pref.getBoolean("LOAD_CUT_AUDIO_COMPLETE", false);
        }
        return loaded;
    }

    public static String getAccount(Context context) {
        String account = null;
        SharedPreferences pref = getHudPreferences(context);
        if (pref != null) {
            // Returns null when no account is stored; this class only reads this key.
            account = pref.getString("account", null);
        }
        return account;
    }

    /**
     * 保存当前账号下的通讯录第一条姓名
     *
     * @param context
     * @param account
     * @param firstGrammarContactName
     */
    public static void saveFirstGrammarContactNameForAccount(Context context, String account, String firstGrammarContactName) {
        SharedPreferences pref = getHudPreferences(context);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            // The per-account key is the base key plus "-" and the account, so a null account is
            // stored under the key suffix "null".
            editor.putString("first_grammar_contact_name-" + account, firstGrammarContactName);
            editor.commit();
            AILog.d("PrefHelper", "setFirstGrammarContactsName(), name:" + firstGrammarContactName + ", account:" + account);
        }

        // Also overwrites the key that has no account suffix, which is the one
        // getFirstGrammarContactName reads; this class only writes the per-account copy.
        setFirstGrammarContactName(context, firstGrammarContactName);
    }

    public static void setFirstGrammarContactName(Context context, String name) {
        SharedPreferences pref = getHudPreferences(context);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("first_grammar_contact_name", name);
            editor.commit();
            AILog.d("PrefHelper", "setFirstGrammarContactsName(), name:" + name);
        }
    }

    public static String getFirstGrammarContactName(Context context) {
        String name = null;
        SharedPreferences pref = getHudPreferences(context);
        if (pref != null) {
            // Falls back to a string resource when nothing is saved. Storing null removes the key,
            // so it also brings back this default.
            name = pref.getString("first_grammar_contact_name", context.getString(R.string.default_contact_name));
        }

        return name;
    }

    public static void setFirstMusicName(Context context, String musicName) {
        SharedPreferences pref = getHudPreferences(context);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("pref_key_first_music_name", musicName);
            editor.commit();
        }
    }

    public static String getFirstMusicName(Context context) {
        String musicName = null;
        SharedPreferences pref = getHudPreferences(context);
        if (pref != null) {
            // Same fallback rule as the contact name: unset or null-saved values read as the
            // music-name resource.
            musicName = pref.getString("pref_key_first_music_name", context.getString(R.string.default_music_name));
        }

        return musicName;
    }

    public static int getContactsHashcode(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        // Returns -1 when unset, the same value setContactsHashcode stores for null content, so
        // the two cases read the same.
        return pref.getInt("contacts_hashcode", -1);
    }

    public static void setContactsHashcode(Context context, String xmlContent) {
        SharedPreferences.Editor editor = getHudPreferences(context).edit();
        if (xmlContent != null) {
            // Only the 32-bit String.hashCode of the content is kept, not the content itself, so
            // the stored value can be compared but not turned back into text.
            editor.putInt("contacts_hashcode", xmlContent.hashCode());
        } else {
            editor.putInt("contacts_hashcode", -1);
        }
        editor.commit();
    }

    public static int getMusicsHashcode(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        return pref.getInt("musics_hashcode", -1);
    }

    public static void setMusicsHashcode(Context context, String xmlContent) {
        SharedPreferences.Editor editor = getHudPreferences(context).edit();
        // Same rule as setContactsHashcode: the content's hashCode, or -1 for null.
        if (xmlContent != null) {
            editor.putInt("musics_hashcode", xmlContent.hashCode());
        } else {
            editor.putInt("musics_hashcode", -1);
        }
        editor.commit();
    }

    /**
     * Writes the POI's JSON under key + "_new". If toJson throws, commit is skipped and the
     * previous value stays. A null info throws a NullPointerException, which is not caught.
     */
    private static void savePoiInfo(Context context, String key, PoiInfo info) {
        SharedPreferences.Editor editor = getHudPreferences(context).edit();
        try {
            editor.putString(key + "_new", info.toJson().toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the key is absent or empty, or when the stored JSON cannot be parsed.
     * Otherwise it returns a new PoiInfo filled by fromJson.
     */
    private static PoiInfo loadPoiInfo(Context context, String key) {
        PoiInfo info = null;
        String poiJson = getHudPreferences(context).getString(key + "_new", null);
        if (!TextUtils.isEmpty(poiJson)) {
            info = new PoiInfo();
            try {
                info.fromJson(poiJson);
            } catch (JSONException e) {
                e.printStackTrace();
                // Returns null here so that callers never receive a partly parsed object.
                return null;
            }
        }
        return info;
    }

    private static void removePoiInfo(Context context, String key) {
        SharedPreferences.Editor editor = getHudPreferences(context).edit();
        // Removes only the suffixed key that savePoiInfo writes; afterwards loadPoiInfo returns
        // null for this key.
        editor.remove(key + "_new");
        editor.commit();
    }

    public static void setHomeAddress(Context context, PoiInfo info) {
        // Home and company values go through the PoiInfo copy constructor before they are saved.
        // The navigation and location entries below serialize the caller's object as given.
        savePoiInfo(context, "home", new PoiInfo(info));
    }

    public static void setCompanyAddress(Context context, PoiInfo info) {
        savePoiInfo(context, "company", new PoiInfo(info));
    }

    public static PoiInfo getHomeAddress(Context context) {
        return loadPoiInfo(context, "home");
    }

    public static PoiInfo getCompanyAddress(Context context) {
        return loadPoiInfo(context, "company");
    }

    public static void setLatestNoFinishNaviInfo(Context context, PoiInfo poiInfo) {
        // clearLatestNoFinishNaviInfo removes this entry again; after that the getter returns
        // null.
        savePoiInfo(context, "LatestNoFinishNaviInfo", poiInfo);
    }

    public static PoiInfo getLatestNoFinishNaviInfo(Context context) {
        return loadPoiInfo(context, "LatestNoFinishNaviInfo");
    }

    public static void clearLatestNoFinishNaviInfo(Context context) {
        removePoiInfo(context, "LatestNoFinishNaviInfo");
    }

    public static void setLatestLocation(Context context, PoiInfo info) {
        savePoiInfo(context, "LatestLocation", info);
    }

    public static PoiInfo getLatestLocation(Context context) {
        return loadPoiInfo(context, "LatestLocation");
    }

    public static boolean hasUsedAvoidCongestionStrategy(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        // Defaults to false. markAvoidCongestionStrategyUsed only ever sets it to true, and no
        // method here resets it.
        return pref.getBoolean("hasUseStategyAvoidCongestion", false);
    }

    public static void markAvoidCongestionStrategyUsed(Context context) {
        SharedPreferences.Editor editor = getHudPreferences(context).edit();
        editor.putBoolean("hasUseStategyAvoidCongestion", true);
        editor.commit();
    }

    public static void setRouteStrategy(Context context, int strategy) {
        SharedPreferences.Editor editor = getHudPreferences(context).edit();
        editor.putInt("RouteStrategy", strategy);
        editor.commit();
    }

    public static int getRouteStrategy(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        // The default is the ordinal of RouteStrategy.DrivingDefault, so reordering that enum
        // changes what an unset value reads as.
        return pref.getInt("RouteStrategy", RouteStrategy.DrivingDefault.ordinal());
    }

    public static void setWatchDogStateOn(Context context, boolean isOn) {
        SharedPreferences.Editor editor = getHudPreferences(context).edit();
        editor.putBoolean("WatchDogStateOn", isOn);
        editor.commit();
    }

    public static boolean isWatchDogStateOn(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        // Reads as on until false is stored.
        return pref.getBoolean("WatchDogStateOn", true);
    }

    public static void setRoadStateOn(Context context, boolean isOn) {
        SharedPreferences.Editor editor = getHudPreferences(context).edit();
        editor.putBoolean("RoadStateOn", isOn);
        editor.commit();
    }

    public static boolean isRoadStateOn(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        // Reads as on until false is stored.
        return pref.getBoolean("RoadStateOn", true);
    }

    public static int getNaviSource(Context context) {
        SharedPreferences pref = getSettingPreferences(context);
        // Read from the "setting" file; 0 when never set.
        return pref.getInt("navi_source", 0);
    }

    public static void setNaviSource(Context context, int source) {
        SharedPreferences.Editor editor = getSettingPreferences(context).edit();
        editor.putInt("navi_source", source);
        editor.commit();
    }

    public static void setMapSource(Context context, String source) {
        SharedPreferences.Editor editor = getSettingPreferences(context).edit();
        editor.putString("map_source", source);
        editor.commit();
    }

    public static String getMapSource(Context context) {
        SharedPreferences pref = getSettingPreferences(context);
        // Falls back to a fixed literal when no map source has been saved.
        return pref.getString("map_source", "autonavi_map");
    }

    public static void setNaviMapMode(Context context, boolean isUp) {
        SharedPreferences.Editor editor = getSettingPreferences(context).edit();
        editor.putBoolean("navi_mapmode", isUp);
        editor.commit();
    }

    public static boolean isNaviMapMode(Context context) {
        SharedPreferences pref = getSettingPreferences(context);
        // Defaults to true, while the whole-route mode below defaults to false.
        return pref.getBoolean("navi_mapmode", true);
    }

    public static void setNaviMapWholeMode(Context context, boolean isUp) {
        SharedPreferences.Editor editor = getSettingPreferences(context).edit();
        editor.putBoolean("navi_mapwholemode", isUp);
        editor.commit();
    }

    public static boolean isNaviMapWholeMode(Context context) {
        SharedPreferences pref = getSettingPreferences(context);
        return pref.getBoolean("navi_mapwholemode", false);
    }

    public static void increaseNoExpresswayTipsCount(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        // Reads the count (0 when unset) and commits count + 1; for example, after three calls on
        // fresh storage the getter returns 3.
        int count = pref.getInt("newuser_tips_noexpressway_count", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("newuser_tips_noexpressway_count", ++count);
        editor.commit();
    }

    public static int getNoExpresswayTipsCount(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        return pref.getInt("newuser_tips_noexpressway_count", 0);
    }

    public static void increaseTrafficViewCount(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        // Same read-add-one-commit pattern, starting from 0.
        int count = pref.getInt("newuser_traffic_view_count", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("newuser_traffic_view_count", ++count);
        editor.commit();
    }

    public static int getTrafficViewCount(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        return pref.getInt("newuser_traffic_view_count", 0);
    }

    public static void increaseUsbPresentationPromptCount(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        // Same read-add-one-commit pattern, starting from 0.
        int count = pref.getInt("usb_presentation_prompt", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("usb_presentation_prompt", ++count);
        editor.commit();
    }

    public static int getUsbPresentationPromptCount(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        return pref.getInt("usb_presentation_prompt", 0);
    }

    public static void increaseScreenLockCount(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        // Same read-add-one-commit pattern, starting from 0.
        int count = pref.getInt("newuser_screen_lock_count", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("newuser_screen_lock_count", ++count);
        editor.commit();
    }

    public static int getScreenLockCount(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        return pref.getInt("newuser_screen_lock_count", 0);
    }

    public static boolean isFirstSetFmTx(Context context) {
        SharedPreferences pref = getFmStatePreferences(context);
        // Reads as true in the "FmState" file until setFirstSetFmTx stores false.
        return pref.getBoolean("isFirstSetFmTx", true);
    }

    public static void setFirstSetFmTx(Context context, boolean isFirst) {
        SharedPreferences.Editor editor = getFmStatePreferences(context).edit();
        editor.putBoolean("isFirstSetFmTx", isFirst);
        editor.commit();
    }

    public static boolean isApkUpdateEnabled(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        // Reads as enabled until false is stored.
        return pref.getBoolean("apk_update", true);
    }

    public static void setApkUpdateEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getHudPreferences(context).edit();
        editor.putBoolean("apk_update", enabled);
        editor.commit();
    }

    public static boolean isAppAecEnabled(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        // Reads "app_aec". isAppAecEnable below reads the separate key "app_aec_enable". Each
        // getter pairs with the setter for the same key (setAppAec or setAppAecEnable), and the
        // two flags change independently.
        return pref.getBoolean("app_aec", false);
    }

    public static void setAppAec(Context context, boolean isAec) {
        SharedPreferences.Editor editor = getHudPreferences(context).edit();
        editor.putBoolean("app_aec", isAec);
        editor.commit();
    }

    public static boolean isAppAecEnable(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        // Independent of "app_aec" above; defaults to false.
        return pref.getBoolean("app_aec_enable", false);
    }

    public static void setAppAecEnable(Context context, boolean isAec) {
        SharedPreferences.Editor editor = getHudPreferences(context).edit();
        editor.putBoolean("app_aec_enable", isAec);
        editor.commit();
    }

    public static boolean isWifiDisplayHelp(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        // Reads as true until false is stored.
        return pref.getBoolean("wifi_display_help", true);
    }

    public static void setWifiDisplayHelp(Context context, boolean once) {
        SharedPreferences.Editor editor = getHudPreferences(context).edit();
        editor.putBoolean("wifi_display_help", once);
        editor.commit();
    }

    public static boolean isFreshHelp1(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        // Reads as true until false is stored.
        return pref.getBoolean("fresh_help_1", true);
    }

    public static void setFreshHelp1(Context context, boolean once) {
        SharedPreferences.Editor editor = getHudPreferences(context).edit();
        editor.putBoolean("fresh_help_1", once);
        editor.commit();
    }

    public static void setNaviTrafficShow(Context context, boolean isShow) {
        SharedPreferences.Editor editor = getHudPreferences(context).edit();
        editor.putBoolean("naviTrafficShow", isShow);
        editor.commit();
    }

    public static boolean isNaviTrafficShow(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        // Hidden by default.
        return pref.getBoolean("naviTrafficShow", false);
    }

    public static void setTrafficDirection(Context context, boolean isUpDirection) {
        SharedPreferences.Editor editor = getHudPreferences(context).edit();
        editor.putBoolean("TrafficDirection", isUpDirection);
        editor.commit();
    }

    public static boolean isTrafficDirection(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        // Defaults to false.
        return pref.getBoolean("TrafficDirection", false);
    }

    public static void setTrafficMapZoom(Context context, float zoom) {
        SharedPreferences.Editor editor = getHudPreferences(context).edit();
        editor.putFloat("TrafficMapZoom", zoom);
        editor.commit();
    }

    public static float getTrafficMapZoom(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        // When unset, returns getDefaultTrafficMapZoom(), the int 15 widened to 15.0f.
        return pref.getFloat("TrafficMapZoom", getDefaultTrafficMapZoom());
    }

    public static int getDefaultTrafficMapZoom() {
        return 15;
    }

    public static boolean isChatOpen(Context context) {   // 聊天
        SharedPreferences pref = getHudPreferences(context);
        // Defaults to closed.
        return pref.getBoolean("chat_open", false);
    }

    public static void setChatOpen(Context context, boolean open) {
        SharedPreferences.Editor editor = getHudPreferences(context).edit();
        editor.putBoolean("chat_open", open);
        editor.commit();
    }

    // ######## pref_key_updateapk ##########
    /**
     * 保存最新检测请求的json ;
     *
     * @param updateJson
     * @return
     */
    public static boolean saveUpdateJson(Context context, String updateJson) {
        // Unlike most methods here, a null context is rejected at once with
        // IllegalArgumentException.
        if (context == null) {
            throw new IllegalArgumentException("saveUpdateJson context can not be null , please fix it .\n");
        }
        boolean isOK = false;
        // A null or empty string is refused and reported as false without changing the stored
        // value; clearUpdateJson is the way to blank it.
        if (TextUtils.isEmpty(updateJson)) {
            AILog.e("PrefHelper", "saveUpdateJson updateJson is null...");
            return isOK;
        }

        SharedPreferences pref = getHudPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("pref_key_updateapk_json", updateJson);
        // Returns commit()'s result, which is true only when the write reached storage.
        isOK = editor.commit();
        return isOK;
    }

    /**
     * 获取保存的json
     *
     * @return
     */
    public static String getUpdateJson(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("getUpdateJson context can not be null , please fix it .\n");
        }
        SharedPreferences pref = getHudPreferences(context);
        // Returns "" rather than null when nothing is stored. This is also the value
        // clearUpdateJson writes, so a cleared value and a never-set value read the same.
        return pref.getString("pref_key_updateapk_json", "");
    }

    public static boolean clearUpdateJson(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("clearUpdateJson context can not be null , please fix it .\n");
        }
        boolean isOK = false;
        SharedPreferences pref = getHudPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // Writes an empty string instead of removing the key; getUpdateJson returns "" in both
        // cases.
        editor.putString("pref_key_updateapk_json", "");
        isOK = editor.commit();
        return isOK;
    }

    /**
     * 限行功能是否打开
     *
     * @param context
     * @return
     */
    public static boolean isLimitStateOn(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        // Reads as on until false is stored.
        return pref.getBoolean("limitState", true);
    }

    /**
     * 设置限行
     *
     * @param context
     * @param isOn
     */
    public static void setLimitStateOn(Context context, boolean isOn) {
        SharedPreferences.Editor editor = getHudPreferences(context).edit();
        editor.putBoolean("limitState", isOn);
        editor.commit();
    }

    /**
     * 设置限行车牌号码
     *
     * @param context
     * @param number
     */
    public static void setLimitNumber(Context context, String number) {
        SharedPreferences.Editor editor = getHudPreferences(context).edit();
        editor.putString("limitNumber", number);
        editor.commit();
    }

    /**
     * 获取设置的限行车牌号
     *
     * @param context
     * @return
     */
    public static String getLimitNumber(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        // Returns null when no number has been saved.
        return pref.getString("limitNumber", null);
    }

    /**
     * 设置限行界面红点
     *
     * @param context
     * @param state
     */
    public static void setLimitRedPoint(Context context, boolean state) {
        SharedPreferences.Editor editor = getHudPreferences(context).edit();
        editor.putBoolean("limitRedPoint", state);
        editor.commit();
    }

    /**
     * 查询限行界面红点
     *
     * @param context
     * @return
     */
    public static boolean isLimitRedPoint(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        // Reads as true until false is stored.
        return pref.getBoolean("limitRedPoint", true);
    }

    /**
     * 查询离线地图WIFI环境下是否自动更新
     *
     * @param context
     * @return
     */
    public static boolean isOfflineMapWifiAuto(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        // Reads as true until false is stored.
        return pref.getBoolean("offlineMapWifiAuto", true);
    }

    public static void setOfflineMapWifiAuto(Context context, boolean state) {
        SharedPreferences.Editor editor = getHudPreferences(context).edit();
        editor.putBoolean("offlineMapWifiAuto", state);
        editor.commit();
    }

    /**
     * 设置离线地图下载界面红点
     *
     * @param context
     * @param state
     */
    public static void setOfflineMapRedPoint(Context context, boolean state) {
        SharedPreferences.Editor editor = getHudPreferences(context).edit();
        editor.putBoolean("offlineMapRedPoint", state);
        editor.commit();
    }

    /**
     * 查询离线地图下载界面红点
     *
     * @param context
     * @return
     */
    public static boolean isOfflineMapRedPoint(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        // Reads as true until false is stored.
        return pref.getBoolean("offlineMapRedPoint", true);
    }

    /**
     * 从配置文件中获取日间亮度
     * @param context
     * @return
     */
    public static int getBrightLevelOfDay(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        // Defaults to level 3 when nothing has been saved; the value's range is not checked here.
        return pref.getInt("brightlevelofday", 3);
    }

    /**
     * 保存日间亮度到配置文件中
     * @param context
     * @param dayLevel
     */
    public static void setBrightLevelOfDay(Context context, int dayLevel) {
        SharedPreferences.Editor editor = getHudPreferences(context).edit();
        editor.putInt("brightlevelofday", dayLevel);
        editor.commit();
    }

    /**
     * 车速比例和定点比例
     *
     * @param context
     * @return
     */
    public static float[] getVehicleRatios(Context context) {
        // Returns a new two-element array: index 0 is the speed ratio (default 1.03f) and index 1
        // is the fixed ratio (default 2.0f), in the same order as setVehicleRatios' arguments.
        float[] ratios = new float[2];
        SharedPreferences pref = getHudPreferences(context);
        ratios[0] = pref.getFloat("vechile_speed_ratio", 1.03f);
        ratios[1] = pref.getFloat("vechile_fixed_ratio", 2.0f);
        return ratios;
    }

    public static void setVehicleRatios(Context context, float speedRatio, float fixedRatio) {
        SharedPreferences.Editor editor = getHudPreferences(context).edit();
        editor.putFloat("vechile_speed_ratio", speedRatio);
        editor.putFloat("vechile_fixed_ratio", fixedRatio);
        // Both ratios go in one commit, which is applied atomically, so they are saved together or
        // not at all.
        editor.commit();
    }

    /**
     * 设置亮度提示标记
     *
     * @param context
     * @param value
     */
    public static void setBrightSpeedFreshPrompt(Context context, boolean value) {
        SharedPreferences.Editor editor = getHudPreferences(context).edit();
        // This class only writes this key.
        editor.putBoolean("bright_speed_fresh_prompt", value);
        editor.commit();
    }

    /**
     * 延时关机提示
     *
     * @param context
     * @return
     */
    public static boolean isDelayPowerOffPrompt(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        // Reads as true until false is stored.
        return pref.getBoolean("delay_power_off_prompt", true);
    }

    /**
     * 设置延时关机提示
     *
     * @param context
     * @param value
     */
    public static void setDelayPowerOffPrompt(Context context, boolean value) {
        SharedPreferences.Editor editor = getHudPreferences(context).edit();
        editor.putBoolean("delay_power_off_prompt", value);
        editor.commit();
    }

    /**
     * 获取miniRom的版本
     *
     * @param context
     * @return
     */
    public static String getMiniRomVersion(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        // Returns "" when no version has been saved.
        return pref.getString("mini_rom_version", "");
    }

    /**
     * 设置miniRom的版本
     * @param context
     * @param version
     */
    public static void setMiniRomVersion(Context context, String version) {
        SharedPreferences.Editor editor = getHudPreferences(context).edit();
        editor.putString("mini_rom_version", version);
        editor.commit();
    }

    /**
     * 获取atacct数据字符串
     *
     * @param context
     * @return
     */
    public static String getAtacctData(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        // When unset, returns a fixed default that ends in a carriage return and line feed; saved
        // values are returned exactly as stored.
        return pref.getString("atacct_data", "ATACCT0090\r\n");
    }

    /**
     * 设置atacct数据字符串
     * @param context
     * @param accts
     */
    public static void setAtacctData(Context context, String accts) {
        SharedPreferences.Editor editor = getHudPreferences(context).edit();
        editor.putString("atacct_data", accts);
        editor.commit();
    }


    /**
     * 保存用户需要下载的离线地图省份名称
     *
     * @param context
     * @param provinceName
     */
    public static void setOfflineMapUserNeedDownloadProvince(Context context, String provinceName) {
        SharedPreferences.Editor editor = getHudPreferences(context).edit();
        editor.putString("offline_map_user_need_download_province", provinceName);
        editor.commit();
    }

    /**
     * 获取用户需要下载的离线地图省份名称
     *
     * @param context
     * @return
     */
    public static String getOfflineMapUserNeedDownloadProvince(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        // Returns "" when no province has been saved.
        return pref.getString("offline_map_user_need_download_province", "");
    }

    /**
     * 保存更新地图时用户暂停的信息
     *
     * @param context
     * @param paused
     */
    public static void setOfflineMapUserPaused(Context context, boolean paused) {
        SharedPreferences.Editor editor = getHudPreferences(context).edit();
        editor.putBoolean("offline_map_user_paused", paused);
        editor.commit();
    }

    /**
     * 查询是否有用户暂停更新地图
     *
     * @param context
     * @return
     */
    public static boolean isOfflineMapUserPaused(Context context) {
        SharedPreferences pref = getHudPreferences(context);
        // Reads as not paused until true is stored.
        return pref.getBoolean("offline_map_user_paused", false);
    }
}
