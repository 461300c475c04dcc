/*
 * Reads the version number of a locally staged upgrade zip. It lists the non-empty .zip files in
 * one fixed folder and, when exactly one is found, strips a name prefix and the extension and
 * parses the remaining digits. Any other case gives 0: no zip, several zips, a non-numeric name,
 * or an exception.
 */
package com.dorbevan.carrobot.upgrade;

import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;

import java.io.File;
import java.util.Vector;

public class UpgradeActions {

	/**
	 * Example: a single file named "Carrobot_v123.zip" leaves "123" and returns 123, while
	 * "Carrobot_v1.2.zip" leaves "1.2", fails the digit check and returns 0.
	 */
	public static synchronized long getLocalVersion() {
		try {
			File file;
			String strFileName;
			String verStr;
			long zipVer = 0;

			Vector<String> subFiles = listZipFiles("/sdcard/carrobotUpgrade/app/");
			int zipSize = subFiles.size();
			if (subFiles == null || zipSize == 0) {
				AILog.i("UpgradeService", "tom...zipSize : " + zipSize);
				return zipVer;
			}

			// With two or more zips the version is only logged and stays 0.
			if (zipSize > 1) {
				AILog.i("UpgradeService", "tom...subFile.length > 1 : " + zipSize);
			} else {
				
				AILog.i("UpgradeService", "step1 : " + zipSize);
				
				if (zipSize == 1 && !TextUtils.isEmpty(subFiles.get(0))) {

					file = new File(subFiles.get(0));

					// 检查是否为有效的升级包文件
					if (!file.isDirectory()) {

						strFileName = file.getName();
						
						AILog.i("UpgradeService", "step2 : " + strFileName);

						if (strFileName.trim().toLowerCase().endsWith(".zip")) {

							AILog.i("UpgradeService", "step3 filename : " + strFileName);

							// 去掉前缀和扩展名，得到版本号
							verStr = strFileName.replace("Carrobot_v","").replace(".zip", "");
							
							AILog.i("UpgradeService", "step31 verStr : " + verStr);
							
							// The digits-only check keeps Long.parseLong from throwing on dotted
							// names; a digit string too long for a long would still throw and end
							// in the catch, returning 0.
							if(verStr.matches("[0-9]+")){	
								zipVer = Long.parseLong(verStr);
							}
						}
					}
				} 
			}

			return zipVer;
		} catch (Exception ex) {
			AILog.e("UpgradeService", "getNativeCfgVer : " + ex.toString());
		}
		return 0;
	}


	/**
	 * Returns bare file names, not full paths, of regular files directly under rootPath whose
	 * trimmed, lower-cased name ends in .zip and whose length is non-zero. Duplicate names are
	 * skipped. The vector is empty when rootPath is empty or listFiles returns null or nothing.
	 */
	private static synchronized Vector<String> listZipFiles(String rootPath) {
		Vector<String> fileVector = new Vector<String>();
		if (!TextUtils.isEmpty(rootPath)) {
			File file = new File(rootPath);
			File[] files = file.listFiles();
			if (file != null && files != null && files.length != 0) {
				String strFileName;
				for (File f : files) {
					if (!f.isDirectory()) {
						strFileName = f.getName();
						if (strFileName.trim().toLowerCase().endsWith(".zip")
								&& !fileVector.contains(strFileName)
								&& f.length() != 0) {
							AILog.i("UpgradeService", "GetZipFileSize file.length() : " + f.length());
							fileVector.add(strFileName);
						}
					}
				}
			}
		}

		return fileVector;
	}

	public enum HasUpdate {
		ST_NONE,ST_HAS_UPDATE, ST_NO_UPDATE, ST_MAX
	}
}
