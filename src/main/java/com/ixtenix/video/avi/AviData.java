package com.ixtenix.video.avi;

/**
 * A rendered recording: its file, its length in seconds and its size in bytes (-1 when not
 * known).
 */
public class AviData {
	public final String path;
	public final int duration;
	public final long size;

	public AviData(String path, int duration, long size) {
		this.path = path;
		this.duration = duration;
		this.size = size;
	}
}
