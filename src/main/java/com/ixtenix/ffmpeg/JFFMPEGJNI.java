/*
 * Declares the native entry points of the ffmpeg001 library and loads that library once, when the
 * class is initialized.
 */
package com.ixtenix.ffmpeg;

public class JFFMPEGJNI {

	public final static native int main_ffmpeg(int argc, String[] argv);

	public final static native void test_ffmpeg(String nativeObjPath,
			String soundObjLocalId);

	public final static native int getFrameNumber();

	public final static native void quit();

	public final static native void addImage(int size, byte[] data);

	public final static native void setIsRunning(int isRunning);

	public final static native int getCPUFamily();

	public final static native int getCPUFeatures();

	static {
		try {
			System.loadLibrary("ffmpeg001");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}
}
