/*
 * Writes an audio stream-format chunk into an AVI file: the tag "strf", a size field, then the
 * format fields in declaration order. The size isn't known up front, so a zero goes in first and
 * is patched once the fields are written.
 */
package com.ixtenix.jpeg2avi;

import java.io.IOException;
import java.io.RandomAccessFile;

class AudioStreamFormat {
	short formatTag;
	short channels;
	int samplesPerSecond;
	int avgBytesPerSecond;
	short blockAlign;
	short bitsPerSample;

	short extraSize;
	public void write(RandomAccessFile aviFile) throws IOException {

		
		aviFile.writeBytes("strf");
		final long streamFormatChunkPosition = aviFile.getFilePointer();
		// chunk size placeholder, patched below
		Util.writeInt(aviFile, 0);
		Util.writeShort(aviFile, formatTag);
		Util.writeShort(aviFile, channels);
		Util.writeInt(aviFile, samplesPerSecond);
		Util.writeInt(aviFile, avgBytesPerSecond);
		Util.writeShort(aviFile, blockAlign);
		Util.writeShort(aviFile, bitsPerSample);
		Util.writeShort(aviFile, extraSize);
		final long pos = aviFile.getFilePointer();
		aviFile.seek(streamFormatChunkPosition);
		// Subtracting 4 leaves out the size field itself, so the stored value counts only the
		// bytes written after it.
		Util.writeInt(aviFile, (int) (pos - streamFormatChunkPosition - 4));
		// Returns the pointer to the chunk end, so the next write appends instead of overwriting
		// these fields.
		aviFile.seek(pos);

	}

	
}
