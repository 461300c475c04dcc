/*
 * Parses the update-config reply. When the header status is 2000 and upgradeType is apk, it finds
 * the apks entry whose pkgname equals this app's package name. From that entry it takes version
 * and appname, and builds a download URL from the top-level url and the directory of
 * updateZipName. Results are left in the public fields, and downloadUrl stays null and version 0
 * when no entry matches.
 */
package com.dorbevan.carrobot.server.response;

import android.text.TextUtils;

import com.dorbevan.aibase.http.base.BaseResponse;
import com.dorbevan.aibase.http.base.ComNetParam;
import com.dorbevan.carrobot.LauncherApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateResponse extends BaseResponse {

    public String packageName;
    public String downloadUrl;
    public String appName;
    public int version;

    @Override
    public void parse(String result) throws JSONException {
        super.parseHeader(result);
        if (getServiceStatus() == 2000) {
            parseUpdateData(result);
        }
    }

    private void parseUpdateData(String result) throws JSONException {
        JSONObject object = new JSONObject(result);
        JSONObject data = object.optJSONObject("data");
        if (data != null) {
            String url = data.optString("url");
            String zipName = data.optString("updateZipName");
            // Both url and updateZipName are required because the download URL is built from them.
            // If either is empty, no field is set.
            if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(zipName)) {
                String upgradeType = data.optString("upgradeType");
                if (TextUtils.equals(upgradeType, "apk")) {
                    JSONArray jsonArray = data.optJSONArray("apks");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // The cast throws ClassCastException if an element is not a JSON
                            // object.
                            JSONObject obj = (JSONObject) jsonArray.get(i);
                            packageName = obj.optString("pkgname");
                            if (TextUtils.equals(packageName, LauncherApplication.getAppContext().getPackageName())) {
                                version = obj.optInt("version");
                                appName = obj.optString("appname");
                                downloadUrl = buildDownloadUrl(url, zipName, appName);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    // The apk is looked up in the same directory as the update zip.
    private String buildDownloadUrl(String url, String zipUrl, String apkName) {
        StringBuilder sb = new StringBuilder();
        // Keeps everything up to and including the last slash. For example, dir/v2/pkg.zip gives
        // dir/v2/. With no slash, lastIndexOf returns -1, so core is empty.
        String core = zipUrl.substring(0, zipUrl.lastIndexOf("/") + 1);
        // With url U and appname app.apk, this yields U?apkname=dir/v2/app.apk followed directly
        // by the common parameters, with no separator added.
        sb.append(url).append("?").append("apkname").append("=").append(core).append(apkName).append(ComNetParam.getCommonParam());
        return sb.toString();
    }
}
