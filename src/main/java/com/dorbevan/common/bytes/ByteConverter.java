/*
 * Converts between raw bytes and 16-bit samples in the platform's native byte order: toShortArray
 * groups byte pairs into shorts through toShort, and toBytes turns each short back into two bytes
 * by keeping the leading pair of the four-byte encoding built by intToBytes.
 */
package com.dorbevan.common.bytes;

import java.nio.ByteOrder;

public class ByteConverter {
	
	public static short toShort(byte[] bytes) {
		return toShortOrdered(bytes, isBigEndian());
	}

	public static boolean isBigEndian() {
		return ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
	}

	private static short toShortOrdered(byte[] bytes, boolean bigEndian) {
		if (bytes == null) {
			throw new IllegalArgumentException("byte array is null!");
		}

		if (bytes.length > 2) {
			throw new IllegalArgumentException("byte array size > 2 !");
		}

		short out = 0;
		if (bigEndian) {
			for (int i = 0; i < bytes.length; i++) {
				out <<= 8;
				// Masking with 0xFF stops a negative byte from sign-extending over bits already
				// shifted in; {0x01,0x02} gives 0x0102 here and 0x0201 in the other branch.
				out |= bytes[i] & 0xFF;
			}
		} else {
			for (int i = bytes.length - 1; i >= 0; i--) {
				out <<= 8;
				out |= bytes[i] & 0xFF;
			}
		}
		return out;
	}
	
	public static short[] toShortArray(byte[] bytes, int len) {
		// An odd len drops the last byte: len 5 yields two shorts.
		short[] shorts = new short[len/2];
		for (int i = 0; i < shorts.length; i++) {
			byte[] subBytes = new byte[2];
			for (int j = 0; j < 2; j++) {
				subBytes[j] = bytes[i*2 + j];
			}
			shorts[i] = toShort(subBytes);
		}
		return shorts;
	}
	
	public static byte[] toBytes(short[] samples) {
		byte[] bytes = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			byte[] subBytes = shortToBytes(samples[i]);
			for (int j = 0; j < 2; j++) {
				bytes[i*2 + j] = subBytes[j];
			}
		}
		return bytes;
	}
	
	private static byte[] shortToBytes(short data) {
		// On big-endian hosts the short is moved to the upper 16 bits so it lands in out[0..1],
		// the only bytes toBytes keeps.
		return intToBytes(isBigEndian() ? data << 16 : data, isBigEndian());
	}
	
	private static byte[] intToBytes(int data, boolean bigEndian) {
		byte[] out = new byte[4];

		if (bigEndian) {
			for (int i = out.length - 1; i >= 0; i--) {
				out[i] = (byte) (data & 0xff);
				data >>= 8;
			}
		} else {
			for (int i = 0; i < out.length; i++) {
				out[i] = (byte) (data & 0xff);
				data >>= 8;
			}
		}
		return out;
	}

}
