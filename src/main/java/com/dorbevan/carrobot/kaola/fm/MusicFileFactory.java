/*
 * Manages the audio cache directory /sdcard/buffermusic/, where each file is named by its audio
 * id. currentFile is set by isCached. The proxy reads it to name new tasks' files, markCached
 * reads it, and deleteOldFiles never removes it. cacheSet holds ids marked as cached, and
 * deletedFiles collects the name of each file deleteOldFiles removes. clearCache deletes tiny
 * files and trims the directory when it grows large or free space runs low.
 */
package com.dorbevan.carrobot.kaola.fm;

import android.util.Log;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.phone.SDcardUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MusicFileFactory {
	public static Set<String> cacheSet = new HashSet<String>();
	private static String currentFile;
	public static List<String> deletedFiles = new ArrayList<String>();
	
	/**
	 * Sets currentFile whether or not the file is cached; a file counts as cached only when it is
	 * larger than 1,048,576 bytes, so a smaller partial file is fetched again.
	 */
	public static boolean isCached(String filename) {
		File file = new File("/sdcard/buffermusic/" + File.separator + filename);
		currentFile = filename;
		if(file.exists() && (file.length() > 1024 * 1024)) {//大于1M
			Log.i("MusicFileFactory", "Filename:" +  filename + " existed, size:" + file.length());
			return true;
		} else {
			AILog.i("MusicFileFactory", "Filename:" + filename + " not existed, get from remote url");
			return false;
		}
	}
	
	
	public static void clearCache() {
		try {
			File dir = new File("/sdcard/buffermusic/");
			if (!dir.exists()) {
				AILog.e("MusicFileFactory", "clearMusicFile() start but dir is not exist");
				// mkdir creates only the last directory level.
				dir.mkdir();
			} else if (dir.listFiles() == null || dir.listFiles().length == 0) {
				AILog.e("MusicFileFactory", "clearMusicFile() start but nofile");
			} else {
				AILog.e("MusicFileFactory", "clearMusicFile() start");
				File files[] = dir.listFiles();
				long allLength = 0;
				for(File file : files) {
					// Sizes are summed before tiny files are deleted, so files of 500 bytes or
					// fewer still count toward the total.
					allLength += file.length();
					if (file.length() <= 500) {// drop empty or nearly empty files
						file.delete();
					}
				}
				AILog.e("MusicFileFactory", "Total music size is:"	+ allLength + " bytes,MAX_MUSIC_SIZE:1048576000");
				// Trims about 209,715,200 bytes when the total reaches 1,048,576,000 bytes or
				// SDcardUtil.getInnerSDcard() is at most 629,145,600. It recurses while
				// deleteOldFiles still deletes something. A total of 1,100 MiB drops to about 900
				// MiB, and the next pass stops unless the free-space test still holds.
				if ((allLength >= 1048576000L)
						|| SDcardUtil.getInnerSDcard() <= 600 * 1024 * 1024) {
					if(deleteOldFiles(209715200L) != 0) {
						clearCache();
					}
				}
			}
		} catch (Exception e) {
			AILog.d("MusicFileFactory", "Delete audio error:" + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Walks files in listFiles order, skipping currentFile, and deletes until the deleted sizes
	 * add up to deleteSize; for example, with 200 MiB requested and files of 150 and 80 MiB, both
	 * are deleted (230 ≥ 200) and 2 is returned.
	 */
	public static int deleteOldFiles(long deleteSize) {//从第一个文件开始删除
		int cnt = 0;
		AILog.i("MusicFileFactory", "deleteMusicFile :" + deleteSize + "Byte");
		File dir = new File("/sdcard/buffermusic/");
		if (!dir.exists()) {
			dir.mkdir();
		} else {
			File[] files = dir.listFiles();
			long sum = 0;
			for (int i = 0; files != null && i < files.length; i++) {
				if (!files[i].getName().equals(currentFile)) {
					sum += files[i].length();
					AILog.e("MusicFileFactory", "file " + files[i].getName() + " is delete");
					files[i].delete();
					deletedFiles.add(files[i].getName());
					cnt++;
					Log.i("MusicFileFactory", "cacheSet.remove: " + cacheSet.remove(files[i].getName()));
					if (sum >= deleteSize) {
						break;
					}
				}
			}
		}
		return cnt;//返回删除文件个数
	}
	
	/**
	 * createNewFile leaves an existing file in place, but the FileOutputStream then truncates it.
	 * If creation fails, the cache is cleared and null is returned, so callers must check for
	 * null.
	 */
	public static FileOutputStream createCacheFile(String audioId) throws FileNotFoundException {
		File dir = new File("/sdcard/buffermusic/");
		if (!dir.exists()) {
			dir.mkdir();
			AILog.d("MusicFileFactory", "..........file new dir..........");
		}
		File localFile = new File("/sdcard/buffermusic/" + audioId);
		try {
			localFile.createNewFile();
		} catch (IOException e) {
			AILog.e("MusicFileFactory", "GetNewBuff error,file:" + audioId, e);
			clearCache();
			return null;
		}
		AILog.d("MusicFileFactory", "..........File " + audioId + " created successfully!..........");
		return new FileOutputStream(localFile);
	}

	/**
	 * Returns null, not an exception, when the file does not exist.
	 */
	public static FileInputStream openCacheFile(String audioId) throws FileNotFoundException {
		FileInputStream input = null;
		File localFile = new File("/sdcard/buffermusic/" + audioId);
		if (!localFile.exists()) {
			AILog.e("MusicFileFactory", "..........Local file " + audioId + " is not existed!..........");
			input = null;
		} else {
			AILog.d("MusicFileFactory", "..........File " + audioId + " ok..........");
			input = new FileInputStream(localFile);
		}
		return input;
	}
	

	/**
	 * Logs before checking whether the file exists, and returns false in every case.
	 */
	public static boolean deleteWeakFile(String audioId) {
		AILog.d("MusicFileFactory", "..........Delete weak file " + audioId + " ok..........");
		File file = new File("/sdcard/buffermusic/" + File.separator + audioId);
		if (file.exists()) {
			file.delete();
		}
		return false;
	}
		
	/**
	 * Deletes only a zero-length file, and returns false in every case.
	 */
	public static boolean deleteIfEmpty(String audioId) {
		File file = new File("/sdcard/buffermusic/" + File.separator + audioId);
		if(file.exists()) {
			if (file.length() == 0) {
				file.delete();
				AILog.d("MusicFileFactory", "..........Delete if zero length file:" + audioId + " ok..........");
			}
		}
		return false;
	}

	public static String getCurrentFile() {
		return currentFile;
	}
	
	/**
	 * Records currentFile rather than a parameter, so it reflects the last isCached call.
	 */
	public static void markCached() {
		cacheSet.add(currentFile);
		AILog.i("MusicFileFactory", "put id:" + currentFile);
	}
}
