/*
 * Reports whether a file starts with the four bytes in zipSignature, reading only that prefix.
 */
package com.dorbevan.carrobot.zip;

import java.io.File;
import java.io.RandomAccessFile;

public class ZipSignatureChecker {
	public static byte[] zipSignature = new byte[] { 0x50, 0x4B, 0x03, 0x04 };
	
	public static boolean isZipFile(File file) {
		boolean correct = true;
		byte[] signature = new byte[zipSignature.length];
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			raf.readFully(signature);
			
			for (int i = 0; i < zipSignature.length; i++) {
				if (signature[i] != zipSignature[i]) {
					correct = false;
					break;
				} 
			}
			raf.close();
		} catch (Throwable t) {
			// Missing or unreadable files, and files shorter than four bytes (where readFully
			// throws), all yield false.
			correct = false;
		}
		
		return correct;
	}
}
