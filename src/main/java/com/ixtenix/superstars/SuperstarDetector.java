package com.ixtenix.superstars;

/**
 * Listens for the ultrasonic beeps of SuperstarsSoundGenerator. initialize() prepares the
 * spectrum bins of its five tones for frames of FRAME_SIZE samples at 44.1 kHz.
 */
public class SuperstarDetector {
	public static final int SAMPLING_RATE = 44100;
	public static final int FRAME_SIZE = 1024;
	static final int[] TONES = { 17575, 17800, 17975, 18170, 18400 };

	static int[] toneBins;

	public static synchronized void initialize() {
		if (toneBins != null) {
			return;
		}
		int[] bins = new int[TONES.length];
		for (int i = 0; i < TONES.length; i++) {
			bins[i] = Math.round(TONES[i] * (float) FRAME_SIZE / SAMPLING_RATE);
		}
		toneBins = bins;
	}
}
