/*
 * Merges a JSON settings string into the properties file /sdcard/config.dat. Each of five settings
 * takes its JSON value when that value is non-empty, and otherwise the value already in the file.
 * The merged set is then written back, with the JSON key "poslog" stored under the property name
 * "positionlog". Any exception thrown before the save is logged, and the file is left as it was.
 */
package com.dorbevan.carrobot.config;

import android.text.TextUtils;

import com.dorbevan.util.PropertyStore;

import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigUpdater
{
    public static void applyConfig(String jsonStr)
    {
        try
        {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // optString returns an empty string for a missing key, so the isEmpty checks below
            // treat absent and empty keys the same way.
            String light = jsonObj.optString("light");
            String dumplog = jsonObj.optString("dumplog");
            String poslog = jsonObj.optString("poslog");
            String posloglen = jsonObj.optString("posloglen");
            String visionAlert=jsonObj.optString("visionAlert");
            Properties propOld = PropertyStore.getInstance().readProperties("/sdcard/config.dat");
            
            if (TextUtils.isEmpty(dumplog))
            {
                dumplog = propOld.getProperty("dumplog");
            }
            if (TextUtils.isEmpty(poslog))
            {
                poslog = propOld.getProperty("positionlog");
            }
            if (TextUtils.isEmpty(light))
            {
                light = propOld.getProperty("light");
            }
            if (TextUtils.isEmpty(posloglen))
            {
                posloglen = propOld.getProperty("posloglen");
            }
            if(TextUtils.isEmpty(visionAlert)){
                visionAlert=propOld.getProperty("visionAlert");
            }
            // A fresh Properties object is built, so any key in the old file other than these five
            // is not carried into the saved file.
            Properties prop = new Properties();
            // getProperty returns null when the old file lacks a key, and Properties rejects null
            // values, so a setting missing from both sources is simply left out.
            if (dumplog != null)
            {
                prop.put("dumplog", dumplog);
            }
            if (light != null)
            {
                prop.put("light", light);
            }
            if (poslog != null)
            {
                prop.put("positionlog", poslog);
            }
            if (posloglen != null)
            {
                prop.put("posloglen", posloglen);
            }
            if (visionAlert != null)
            {
                prop.put("visionAlert", visionAlert);
            }
            PropertyStore.getInstance().saveToFile("/sdcard/config.dat", prop);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
