package com.dorbevan.aibase.common;

import com.dorbevan.aibase.encrypt.MD5Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/** Small file jobs: whole-file reads and writes, an MD5 comparison, wiping a directory. */
public class FileUtil {

	private static final String TAG = "FileUtil";

	/**
	 * Whether the stream's content has the same MD5 as file. Reads the stream to its end (the
	 * caller closes it); false when file does not exist or cannot be read.
	 */
	public static boolean checkMD5(InputStream in, File file) {
		if (!file.isFile()) {
			return false;
		}
		String fileMD5 = MD5Util.getFileMD5(file);
		try {
			return MD5Util.getStreamMD5(in).equals(fileMD5);
		} catch (IOException e) {
			AILog.e(TAG, "checkMD5 " + file, e);
			return false;
		}
	}

	/** Deletes file, or a directory with everything under it. */
	public static void deleteAllFiles(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAllFiles(child);
			}
		}
		file.delete();
	}

	/** The whole file, or null when it cannot be read. */
	public static byte[] readFile(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} catch (IOException e) {
			AILog.e(TAG, "readFile " + file, e);
			return null;
		} finally {
			close(in);
		}
	}

	/** The file at path as UTF-8 text, or null when it cannot be read. */
	public static String readFileContent(String path) {
		byte[] data = readFile(new File(path));
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	/** Writes content as UTF-8 to path, creating its directories; append adds to the end of the file. */
	public static void saveStringToFile(String path, String content, boolean append) {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		Writer writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8);
			writer.write(content);
		} catch (IOException e) {
			AILog.e(TAG, "saveStringToFile " + path, e);
		} finally {
			close(writer);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				AILog.e(TAG, "close", e);
			}
		}
	}
}
