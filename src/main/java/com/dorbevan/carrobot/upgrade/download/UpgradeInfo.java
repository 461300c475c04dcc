/*
 * Holds the upgrade server's answer and parses it from JSON with optString and optInt. Missing
 * keys become "" or 0, and invalid JSON leaves the constructor defaults. filePath is never set
 * here and stays null until a caller in this package assigns it.
 */
package com.dorbevan.carrobot.upgrade.download;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeInfo {

	protected String liteRomVersion;
	protected long size = 0;
	protected String url, md5, zipName, filePath;
	
	public UpgradeInfo() {
		liteRomVersion = "";
		zipName = "";
		url = "";
		md5 = "";
	}
	
	public String getLiteRomVersion(){
		return liteRomVersion;
	}
	
	public static UpgradeInfo parse(String str) {
		UpgradeInfo info = new UpgradeInfo();
		try {
			JSONObject obj = new JSONObject(str);
			info.liteRomVersion = obj.optString("liteRomVer");
			info.url = obj.optString("url");
			info.md5 = obj.optString("md5");
			info.zipName = obj.optString("updateZipName");
			// A missing or non-numeric size becomes 0, which DownloadTask treats as already
			// complete, since any file length is at least 0.
			info.size = obj.optInt("size");
		} catch (JSONException e) {
			e.printStackTrace();
			info.liteRomVersion = "";
		} 
		return info; 
	}
}
