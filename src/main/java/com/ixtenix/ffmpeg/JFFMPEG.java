/*
 * Static facade over JFFMPEGJNI: each method passes its arguments and result through unchanged to
 * the matching native call, and the first call initializes JFFMPEGJNI, which attempts the native
 * library load.
 */
package com.ixtenix.ffmpeg;

public class JFFMPEG {
	
	public static int runFfmpeg(int argc, String[] argv) {
		return JFFMPEGJNI.main_ffmpeg(argc, argv);
	}

	public static void test_ffmpeg(String nativeObjPath,
			String soundObjLocalId) {
		JFFMPEGJNI.test_ffmpeg(nativeObjPath, soundObjLocalId);
	}

	public static int getFrameNumber() {
		return JFFMPEGJNI.getFrameNumber();
	}

	public static void quit() {
		JFFMPEGJNI.quit();
	}

	public static void addImage(int size, byte[] data) {
		JFFMPEGJNI.addImage(size, data);
	}

	public static void setIsRunning(int isRunning) {
		JFFMPEGJNI.setIsRunning(isRunning);
	}

	/**
	 * Throws UnsatisfiedLinkError if the library did not load; FunNetworks.updateStats catches
	 * that and falls back to Misc.
	 */
	public static int getCpuFamily() {
		return JFFMPEGJNI.getCPUFamily();
	}

	public static int getCpuFeatures() {
		return JFFMPEGJNI.getCPUFeatures();
	}
}
