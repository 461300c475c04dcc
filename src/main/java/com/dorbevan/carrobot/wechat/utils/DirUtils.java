/*
 * Creates the directory at the given path, along with any parent directories that do not exist
 * yet.
 */
package com.dorbevan.carrobot.wechat.utils;

import java.io.File;

public class DirUtils {

	public static void createDirectory(String path) {
		File dir = new File(path);
		dir.mkdirs();
	}
	
}
