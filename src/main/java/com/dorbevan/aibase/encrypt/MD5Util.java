package com.dorbevan.aibase.encrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 digests as 32 lowercase hex digits. */
public class MD5Util {

	/** The digest of the string's UTF-8 bytes. */
	public static String getStringMD5(String text) {
		return getByteArrayMD5(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String getByteArrayMD5(byte[] data) {
		return toHex(md5().digest(data));
	}

	/** The digest of the file's content, or null when it cannot be read. */
	public static String getFileMD5(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			return getStreamMD5(in);
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
					// the digest is already taken
				}
			}
		}
	}

	public static String getFileMD5(String path) {
		return getFileMD5(new File(path));
	}

	/** The digest of everything left in the stream, which is read to its end and left open. */
	public static String getStreamMD5(InputStream in) throws IOException {
		MessageDigest digest = md5();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			digest.update(buffer, 0, len);
		}
		return toHex(digest.digest());
	}

	private static MessageDigest md5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
