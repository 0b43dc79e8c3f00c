/*
 * Writes ints and shorts little-endian by byte-reversing them before RandomAccessFile's big-endian
 * writes.
 */
package com.ixtenix.jpeg2avi;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * AVI numbers are little-endian.
 */
class Util {
	static void writeInt(RandomAccessFile file, int value) throws IOException {
		// For example, 40 goes out as the bytes 28 00 00 00.
		file.writeInt(Integer.reverseBytes(value));
	}

	static void writeShort(RandomAccessFile file, short value) throws IOException {
		file.writeShort(Short.reverseBytes(value));
	}
}
