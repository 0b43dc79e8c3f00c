/*
 * Writes a stream header chunk "strh": the streamType and handler strings, ten int fields and two
 * trailing zero ints. They sit under a size field that is patched after writing by seeking back
 * and then returning to the end.
 */
package com.ixtenix.jpeg2avi;

import java.io.IOException;
import java.io.RandomAccessFile;

class StreamHeader {
	String streamType;
	String handler;
	int flags;
	int priority;
	int initialFrames;
	int scale;
	int rate;
	int start;
	int length;
	int suggestedBufferSize;
	int quality;
	int sampleSize;

	
	
	public void write(RandomAccessFile aviFile) throws IOException {
		// =================Stream=============================================================
		aviFile.writeBytes("strh");
		final long streamHeaderPosition = aviFile.getFilePointer();
		Util.writeInt(aviFile, 0); // chunk size placeholder, patched below
		// writeBytes keeps only the low byte of each char and adds no padding. The length of
		// streamType and handler therefore moves every later field.
		aviFile.writeBytes(streamType);
		aviFile.writeBytes(handler);
		Util.writeInt(aviFile, flags); // Flags
		Util.writeInt(aviFile, priority); // Priority
		Util.writeInt(aviFile, initialFrames);
		Util.writeInt(aviFile, scale);
		Util.writeInt(aviFile, rate); /* Rate: Rate/Scale == samples/second */
		Util.writeInt(aviFile, start);
		Util.writeInt(aviFile, length);
		Util.writeInt(aviFile, suggestedBufferSize);
		Util.writeInt(aviFile, quality);
		Util.writeInt(aviFile, sampleSize);
		// The two zero ints are part of the chunk and count toward the patched size.
		Util.writeInt(aviFile, 0);
		Util.writeInt(aviFile, 0);

		final long pos = aviFile.getFilePointer();
		aviFile.seek(streamHeaderPosition);
		Util.writeInt(aviFile, (int) (pos - streamHeaderPosition - 4));
		aviFile.seek(pos);

	}
	
}
