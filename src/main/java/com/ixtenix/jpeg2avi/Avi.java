/*
 * Builds an AVI file on a RandomAccessFile in three phases. The constructor writes a header with
 * zero counts and opens the "movi" list. addFrame and addAudio append chunks and record matching
 * idx1 entries in memory. close appends the index, patches the movi and RIFF sizes and writes the
 * header again over the first one with the final counts. Calls must come in that order, and close
 * also closes the file.
 */
package com.ixtenix.jpeg2avi;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes an AVI file: a video stream of already encoded frames (e.g. JPEG for "MJPG") and, when
 * audio is given, a PCM stream. close() writes the index and the final counts into the header.
 */
public class Avi {
	private final RandomAccessFile file;
	private final int width, height, fps;
	private final String fourcc;
	private final AviAudio audio;
	/**
	 * idx1 entries are collected here, 16 bytes per chunk, and written out only by close().
	 */
	private final ByteArrayOutputStream index = new ByteArrayOutputStream();
	/**
	 * Position of the movi LIST; index offsets are measured from moviStart + 8, where the "movi"
	 * tag sits.
	 */
	private long moviStart;
	/**
	 * maxChunk is the largest chunk payload so far; the rewritten header gives it as the suggested
	 * buffer size.
	 */
	private int frames, maxChunk;
	private long audioBytes;

	public Avi(String path, int width, int height, String fourcc, int fps, AviAudio audio) throws IOException {
		this.file = new RandomAccessFile(path, "rw");
		this.width = width;
		this.height = height;
		this.fourcc = fourcc;
		this.fps = fps;
		this.audio = audio;
		// Truncates any existing file, so stale bytes never follow the new index.
		file.setLength(0);
		writeHeader();
		moviStart = file.getFilePointer();
		file.writeBytes("LIST");
		// Placeholder size, patched by close() once the movi list's end is known.
		Util.writeInt(file, 0);
		file.writeBytes("movi");
	}

	public void addFrame(byte[] data, int length) throws IOException {
		writeChunk("00dc", data, length);
		frames++;
	}

	public void addAudio(byte[] data, int length) throws IOException {
		writeChunk("01wb", data, length);
		audioBytes += length;
	}

	public void close() throws IOException {
		long indexStart = file.getFilePointer();
		file.writeBytes("idx1");
		Util.writeInt(file, index.size());
		file.write(index.toByteArray());
		long end = file.getFilePointer();
		file.seek(moviStart + 4);
		// The movi size counts from the "movi" tag up to the index and excludes the "LIST" tag and
		// its size field.
		Util.writeInt(file, (int) (indexStart - moviStart - 8));
		file.seek(0);
		// Overwrites the zero counts in place; this works only because writeHeader always writes
		// the same number of bytes.
		writeHeader();
		file.seek(4);
		// The RIFF size excludes the 8 bytes of "RIFF" and the size field itself.
		Util.writeInt(file, (int) (end - 8));
		file.close();
	}

	private void writeChunk(String id, byte[] data, int length) throws IOException {
		DataOutputStream entry = new DataOutputStream(index);
		entry.writeBytes(id);
		// Every chunk is flagged as a key frame, audio chunks included.
		entry.writeInt(Integer.reverseBytes(0x10)); // key frame
		// Offset of the chunk header from the "movi" tag, so the first chunk, at moviStart + 12,
		// gets offset 4.
		entry.writeInt(Integer.reverseBytes((int) (file.getFilePointer() - moviStart - 8)));
		entry.writeInt(Integer.reverseBytes(length));
		file.writeBytes(id);
		Util.writeInt(file, length);
		file.write(data, 0, length);
		// Chunks are padded to an even length, but neither the size field nor the index entry
		// counts the pad byte; a 5-byte frame takes 8 + 5 + 1 bytes.
		if (length % 2 != 0) {
			file.write(0);
		}
		maxChunk = Math.max(maxChunk, length);
	}

	/** The same size each time, so close() can write it again over the first one. */
	private void writeHeader() throws IOException {
		file.writeBytes("RIFF");
		Util.writeInt(file, 0);
		file.writeBytes("AVI ");
		long hdrl = beginList("hdrl");
		AviHeader header = new AviHeader();
		// Integer division, so 30 fps gives 33333; an fps of 0 throws ArithmeticException.
		header.microSecPerFrame = 1000000 / fps;
		header.flags = 0x10; // has index
		header.totalFrames = frames;
		header.streams = audio != null ? 2 : 1;
		header.suggestedBufferSize = maxChunk;
		header.width = width;
		header.height = height;
		header.write(file);

		long strl = beginList("strl");
		StreamHeader video = new StreamHeader();
		video.streamType = "vids";
		video.handler = fourcc;
		video.scale = 1;
		video.rate = fps;
		video.length = frames;
		video.suggestedBufferSize = maxChunk;
		video.write(file);
		file.writeBytes("strf");
		// The chunk size and biSize are both 40, the size of a BITMAPINFOHEADER.
		Util.writeInt(file, 40);
		Util.writeInt(file, 40);
		Util.writeInt(file, width);
		Util.writeInt(file, height);
		Util.writeShort(file, (short) 1);
		Util.writeShort(file, (short) 24);
		file.writeBytes(fourcc);
		// Image size for 24 bits per pixel: 320 × 480 × 3 = 460800.
		Util.writeInt(file, width * height * 3);
		for (int i = 0; i < 4; i++) {
			Util.writeInt(file, 0);
		}
		endList(strl);

		if (audio != null) {
			strl = beginList("strl");
			// Bytes per sample frame; stereo 16-bit gives 2 × 16 / 8 = 4.
			int blockAlign = audio.channels * audio.bits / 8;
			StreamHeader sound = new StreamHeader();
			sound.streamType = "auds";
			sound.handler = "\0\0\0\0";
			sound.scale = 1;
			sound.rate = audio.samplesPerSecond;
			// Length in sample frames: 176400 bytes / 4 = 44100. A zero blockAlign gives 0 here
			// instead of dividing by zero.
			sound.length = blockAlign == 0 ? 0 : (int) (audioBytes / blockAlign);
			sound.sampleSize = blockAlign;
			sound.write(file);
			AudioStreamFormat format = new AudioStreamFormat();
			format.formatTag = 1; // PCM
			format.channels = (short) audio.channels;
			format.samplesPerSecond = audio.samplesPerSecond;
			format.avgBytesPerSecond = audio.samplesPerSecond * blockAlign;
			format.blockAlign = (short) blockAlign;
			format.bitsPerSample = (short) audio.bits;
			format.write(file);
			endList(strl);
		}
		endList(hdrl);
	}

	private long beginList(String type) throws IOException {
		long start = file.getFilePointer();
		file.writeBytes("LIST");
		Util.writeInt(file, 0);
		file.writeBytes(type);
		return start;
	}

	private void endList(long start) throws IOException {
		long end = file.getFilePointer();
		file.seek(start + 4);
		// The list size excludes the "LIST" tag and the size field, hence the 8.
		Util.writeInt(file, (int) (end - start - 8));
		file.seek(end);
	}
}
