/*
 * Holds the server url and params for the update check and drives the shared UpgradeFileHelper
 * download singleton. Instance methods start, resume and cancel the download. setListener must run
 * first, because it initialises the helper in ZIP mode with the callback listener. The static
 * helpers each re-read and parse the update JSON from PrefHelper to pull out description, size,
 * upgrade type and file name. isDownloadComplete checks a fixed storage folder for an already
 * downloaded file.
 */
package com.dorbevan.fotaupgrade.app;

import android.content.Context;
import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.fotaupgrade.app.upgrade.TaskHandle;
import com.dorbevan.fotaupgrade.app.upgrade.UpgradeFileHelper;
import com.dorbevan.util.PrefHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeManager {

    private String url;
    private String params;
    private UpgradeListener listener;

    /**
     * Besides storing the listener, initialises the download helper with an enabled ZIP-mode task
     * and this listener. startUpgrade rebuilds the helper the same way.
     */
    public void setListener(UpgradeListener listener) {
        this.listener = listener;
        UpgradeFileHelper.getInstance().init(new TaskHandle.TaskBuilder().setEnabled(true).setMode(TaskHandle.Mode_ZIP).build(), listener);
    }


    public void doUpgrade(Context context, String appUpgradeParams) {
        String updateInfoJson = PrefHelper.getUpdateJson(context);
        // Does nothing when PrefHelper holds no update JSON.
        if (!TextUtils.isEmpty(updateInfoJson)) {
            AILog.d("Tobias", "doUpgrade(), updateInfoJson:" + updateInfoJson);
            UpgradeFileHelper.getInstance().download(context, appUpgradeParams, updateInfoJson);
        }
    }

    public void startUpgrade(Context context, String appUpgradeParams) {
        TaskHandle handle = UpgradeFileHelper.getInstance().getConfig();
        // Resumes only when the helper has no config or its task is enabled, so a disabled task
        // stays stopped. The helper is initialised again before downloading with the stored JSON.
        if (handle == null || handle.isEnabled()) {
            UpgradeFileHelper.getInstance().init(new TaskHandle.TaskBuilder()
                    .setEnabled(true)
                    .setMode(TaskHandle.Mode_ZIP)
                    .build(), listener);
            UpgradeFileHelper.getInstance().download(context, appUpgradeParams, PrefHelper.getUpdateJson(context));
        }
    }

    public void stopUpgrade() {
        UpgradeFileHelper.getInstance().cancel();
    }


    /**
     * Delegates to UpgradeFileHelper.hasUpgrade with the params and the JSON returned by the
     * server.
     */
    public static boolean isPackageReady(Context context, String appUpgradeParams, String updateInfoJson) {
        return UpgradeFileHelper.hasUpgrade(context, appUpgradeParams, updateInfoJson);
    }

    /**
     * Returns null when nothing is stored or the JSON is malformed, and an empty string when the
     * description key is missing.
     */
    public static String getDescription(Context context) {
        String description = null;
        String update = PrefHelper.getUpdateJson(context);
        if (!TextUtils.isEmpty(update)) {
            try {
                JSONObject appPkgJson = new JSONObject(update);
                description = appPkgJson.optString("description");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return description;
    }
    public static int  getSize(Context context) {
        int  size = -1;
        String update = PrefHelper.getUpdateJson(context);
        if (!TextUtils.isEmpty(update)) {
            try {
                JSONObject appPkgJson = new JSONObject(update);
                // optString gives "" for a missing key, and parseInt rejects it. That
                // NumberFormatException is caught and -1 is returned, the same result as for
                // malformed JSON or a non-integer such as "1.5".
                size = Integer.parseInt(appPkgJson.optString("size"));
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return size;
    }


    public static String getUpgradeType(Context context) {
        String upgradeType = null;
        String update = PrefHelper.getUpdateJson(context);
        if (!TextUtils.isEmpty(update)) {
            try {
                JSONObject appPkgJson = new JSONObject(update);
                // isDownloadComplete compares this value against "apk" to choose which files to
                // look for.
                upgradeType = appPkgJson.optString("upgradeType");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return upgradeType;
    }

    /**
     * Returns the last path segment of updateZipName with one .zip or .patch suffix removed. For
     * example, "dl/foo.zip" splits into "dl" and "foo.zip", and the result is "foo". A value
     * without a slash is used whole, with the same suffix removal.
     */
    public static String getZipName(Context context) {
        String zipName = null;
        String update = PrefHelper.getUpdateJson(context);
        if (!TextUtils.isEmpty(update)) {
            try {
                JSONObject appPkgJson = new JSONObject(update);
                String zipUrl = appPkgJson.optString("updateZipName");
                if (!TextUtils.isEmpty(zipUrl)) {
                    if (zipUrl.contains("/")) {
                        // split drops trailing empty strings, so "dl/foo.zip/" still yields "foo".
                        // A value of just "/" gives an empty array, and zipName stays null.
                        String[] temp = zipUrl.split("/");
                        if (temp != null && temp.length > 0) {
                            zipName = temp[temp.length - 1];
                            if (zipName.endsWith(".zip")) {
                                zipName = zipName.substring(0, zipName.length() - ".zip".length());
                            } else if (zipName.endsWith(".patch")) {
                                zipName = zipName.substring(0, zipName.length() - ".patch".length());
                            }
                        }
                    } else {
                        zipName = zipUrl;
                        if (zipName.endsWith(".zip")) {
                            zipName = zipName.substring(0, zipName.length() - ".zip".length());
                        } else if (zipName.endsWith(".patch")) {
                            zipName = zipName.substring(0, zipName.length() - ".patch".length());
                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return zipName;
    }

    /**
     * Type "apk" looks for name.mc and then name.zip; any other type looks for name.patchmc and
     * then name.patch, all under the fixed app folder. Finding either file counts as complete. For
     * example, type "apk" with name "foo" returns true if only foo.zip exists. An empty type or
     * name returns false.
     */
    public static boolean isDownloadComplete(String type, String zipName) {
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(zipName)) {
            return false;
        }

        boolean isComplete = true;

        if ("apk".equals(type)) {
            String fileName = "/sdcard/carrobotUpgrade/app/" + zipName + ".mc";
            AILog.d("AutoUpgradeManager", "is downloading type:" + type + ", filename:" + fileName);
            File file = new File(fileName);
            if (file.exists()) {
                AILog.d("AutoUpgradeManager", "mc file exist!!!!");
            } else {
                AILog.d("AutoUpgradeManager", "mc file not exist");
                file = new File("/sdcard/carrobotUpgrade/app/" + zipName + ".zip");
                if (file.exists()) {
                    AILog.d("AutoUpgradeManager", "zip file exist!!!!");
                } else {
                    AILog.d("AutoUpgradeManager", "zip file not exist");
                    isComplete = false;
                }
            }
        } else {

            String fileName = "/sdcard/carrobotUpgrade/app/" + zipName + ".patchmc";
            AILog.d("AutoUpgradeManager", "is downloading type:" + type + ", filename:" + fileName);
            File file = new File(fileName);
            if (file.exists()) {
                AILog.d("AutoUpgradeManager", "patch mc file exist!!!!");
            } else {
                AILog.d("AutoUpgradeManager", "patch mc file not exist!!!!");


                file = new File("/sdcard/carrobotUpgrade/app/" + zipName + ".patch");
                if (file.exists()) {
                    AILog.d("AutoUpgradeManager", "patch file exist!!!!");
                } else {
                    AILog.d("AutoUpgradeManager", "patch file not exist!!!!");
                    isComplete = false;
                }
            }
        }
        return isComplete;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }
}
