/*
 * Writes the main AVI header chunk: tag "avih", a placeholder size, then the fourteen int fields
 * in declaration order. After the fields are written, the pointer moves back to the size slot and
 * stores the length of what follows it. It then returns to the end so later writes append.
 */
package com.ixtenix.jpeg2avi;

import java.io.IOException;
import java.io.RandomAccessFile;

class AviHeader {
	int microSecPerFrame;
	int maxBytesPerSecond;
	int paddingGranularity;
	int flags;
	int totalFrames;
	int initialFrames;
	int streams;
	int suggestedBufferSize;
	int width;
	int height;
	int reserved0;
	int reserved1;
	int reserved2;
	int reserved3;
	
	public void write(RandomAccessFile aviFile) throws IOException {

		// write AVI header
		aviFile.writeBytes("avih");
		// The size slot's position is kept because the chunk length is only known after every
		// field is written.
		final long aviHeaderPosition = aviFile.getFilePointer();
		Util.writeInt(aviFile, 0); // chunk size placeholder, patched below
		Util.writeInt(aviFile, microSecPerFrame);
		Util.writeInt(aviFile, maxBytesPerSecond);
		Util.writeInt(aviFile, paddingGranularity);
		Util.writeInt(aviFile, flags); // Flags
		Util.writeInt(aviFile, totalFrames);
		Util.writeInt(aviFile, initialFrames);
		Util.writeInt(aviFile, streams);
		Util.writeInt(aviFile, suggestedBufferSize);
		Util.writeInt(aviFile, width);
		Util.writeInt(aviFile, height);
		Util.writeInt(aviFile, reserved0);
		Util.writeInt(aviFile, reserved1);
		Util.writeInt(aviFile, reserved2);
		Util.writeInt(aviFile, reserved3);
		final long pos = aviFile.getFilePointer();
		aviFile.seek(aviHeaderPosition);
		// The end position minus the slot position, minus 4 for the slot itself, gives the number
		// of field bytes.
		Util.writeInt(aviFile, (int) (pos - aviHeaderPosition - 4));
		aviFile.seek(pos);

	
	}
}
