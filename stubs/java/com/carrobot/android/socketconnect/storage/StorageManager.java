package com.carrobot.android.socketconnect.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the HUD library's storage helper, with the calls of DeviceUtils, SettingActivity,
 * ExtraLocationTracker and OfflineMapManager2. The paths are the device's own: the primary shared
 * storage (Environment.getExternalStorageDirectory) for removable == false, and the root of the
 * first removable volume that the context's getExternalFilesDirs lists for removable == true ("" when
 * there is none). checkStoragePath accepts a writable directory and makes it the storage in use,
 * which getStoragePath() and getOfflineMapDir() then give.
 */
public class StorageManager {
	private static final StorageManager instance = new StorageManager();

	private String currentPath;

	public static StorageManager getInstance() {
		return instance;
	}

	/** Mount root of the primary (false) or removable (true) storage; "" when absent. */
	public String getSdcardPath(Context context, boolean removable) {
		if (!removable) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		File[] dirs = context.getExternalFilesDirs(null);
		for (File dir : dirs) {
			if (dir != null && isRemovable(dir)) {
				// dir is <root>/Android/data/<package>/files
				String path = dir.getAbsolutePath();
				int i = path.indexOf(File.separator + "Android" + File.separator + "data" + File.separator);
				return i > 0 ? path.substring(0, i) : path;
			}
		}
		return "";
	}

	/** The storage under which the app keeps its folders (carrobot/track, ...). */
	public String getStoragePath(Context context, boolean removable) {
		return getSdcardPath(context, removable);
	}

	public String getRootPath(Context context, boolean removable) {
		return getSdcardPath(context, removable);
	}

	/** The storage in use: the last path checkStoragePath accepted, else the primary storage. */
	public synchronized String getStoragePath() {
		if (currentPath == null) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return currentPath;
	}

	/** Offline map data lives directly under the storage in use (data/VMAP2/...). */
	public String getOfflineMapDir() {
		return getStoragePath();
	}

	/** True when path is a directory (made here when missing) in which a file can be written. */
	public boolean isWritable(String path) {
		if (path == null || path.length() == 0) {
			return false;
		}
		File dir = new File(path);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return false;
		}
		try {
			File probe = File.createTempFile(".probe", null, dir);
			return probe.delete();
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Accepts path as the storage in use when it is writable; with removable the path must also
	 * lie on removable storage.
	 */
	public synchronized boolean checkStoragePath(String path, boolean removable) {
		if (!isWritable(path)) {
			return false;
		}
		if (removable && !isRemovable(new File(path))) {
			return false;
		}
		currentPath = new File(path).getAbsolutePath();
		return true;
	}

	/** Whether the volume holding file is removable; a path on no known volume is not. */
	private static boolean isRemovable(File file) {
		try {
			return Environment.isExternalStorageRemovable(file);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
