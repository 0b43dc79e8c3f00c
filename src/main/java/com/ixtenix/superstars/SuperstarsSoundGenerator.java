/*
 * Synthesizes and plays short high-pitched melodies. Each sound index picks one of 256 eight-note
 * sequences over five tones between 17575 and 18400 Hz. The shared instance fixes sample timing at
 * 44100 Hz and prerenders the five tones into a cache. buildSamples then copies eight cached
 * tones, separated by silent gaps, into one buffer per sound. The play methods, synchronized on
 * the instance, look at currentSound and either start a new SoundPlayerThread, append a beep to
 * the playing sound, or drop the request. Each thread builds its SuperstarSound, swaps it into
 * currentSound under the same lock after stopping the previous one, and then plays it. If the
 * device reports no usable mono 16-bit buffer size, totalLength stays 0, the play methods return
 * early and createSound yields an empty buffer.
 */
package com.ixtenix.superstars;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.FloatMath;

import com.ixtenix.engine.sound.SuperstarSound;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.util.LinkedList;
import java.util.Queue;

import org.springframework.util.Assert;

/**
 * Reached only through getInstance; construction reads the main activity's sound setting, so
 * getMainActivity must already return a non-null activity.
 */
public class SuperstarsSoundGenerator {

	/**
	 * Volatile so the unlocked first check in getInstance never sees a partly constructed object.
	 */
	private static volatile SuperstarsSoundGenerator instance;

	public static long TIMEOUT_MS = 30 * 1000;
	/**
	 * A row index into beepSequences that playSound treats specially: it can be appended to a
	 * playing sound, and a playing default beep never blocks a new sound.
	 */
	public static int DEFAULT_BEEP = 218;
	private float pi = (float) Math.PI;

	// Numer of samples per second
	private int sampleRate;
	// Number of samples in one beep
	private final int beepLength;
	// Number of samples between beeps
	private final int beepGap;
	private int fadeInLength;
	private int fadeOutStart;

	/**
	 * Short.MAX_VALUE / 2 is integer division, giving 16383, so peaks sit near half of full 16-bit
	 * scale.
	 */
	private float amplitude = Short.MAX_VALUE / 2;

	/**
	 * The last thread started; playSoundAfter compares its soundIndex with the previous sound's
	 * index.
	 */
	private SoundPlayerThread playerThread;
	private long lastRepeatTime = 0;

	/**
	 * Assigned only in the constructor, so later changes to the activity's setting are not seen by
	 * this instance.
	 */
	private boolean soundEnabled;
	int[] beepSequences[];

	/**
	 * Cached beeps in raw format representing 5 different notes
	 */
	private short[] cachedBeeps[];
	/**
	 * Whether the beep cache has been built or not
	 */
	private boolean cacheReady = false;

	// number of samples togheter with beep gaps
	private int totalLength;
	// 5 frequencies represented in Hz
	int[] beepFrequencies = { 17575, 17800, 17975, 18170, 18400 };

	{
		// Holds 256 rows of eight note numbers, each from 1 to 5 and mapped to beepFrequencies[n -
		// 1]; the row index is the sound index checked as 0-255 in SoundPlayerThread.run, and
		// every row starts with note 1.
		beepSequences = new int[][] { { 1, 2, 5, 2, 5, 2, 5, 2 },
				{ 1, 3, 4, 2, 5, 2, 5, 2 }, { 1, 4, 5, 2, 5, 2, 5, 2 },
				{ 1, 5, 3, 2, 5, 2, 5, 2 }, { 1, 2, 4, 3, 4, 2, 5, 2 },
				{ 1, 3, 5, 3, 4, 2, 5, 2 }, { 1, 4, 2, 3, 4, 2, 5, 2 },
				{ 1, 5, 4, 3, 4, 2, 5, 2 }, { 1, 2, 5, 4, 5, 2, 5, 2 },
				{ 1, 3, 2, 4, 5, 2, 5, 2 }, { 1, 4, 2, 4, 5, 2, 5, 2 },
				{ 1, 5, 3, 4, 5, 2, 5, 2 }, { 1, 2, 3, 5, 3, 2, 5, 2 },
				{ 1, 3, 4, 5, 3, 2, 5, 2 }, { 1, 4, 3, 5, 3, 2, 5, 2 },
				{ 1, 5, 2, 5, 3, 2, 5, 2 }, { 1, 2, 5, 2, 4, 3, 4, 2 },
				{ 1, 3, 4, 2, 4, 3, 4, 2 }, { 1, 4, 5, 2, 4, 3, 4, 2 },
				{ 1, 5, 3, 2, 4, 3, 4, 2 }, { 1, 2, 4, 3, 5, 3, 4, 2 },
				{ 1, 3, 5, 3, 5, 3, 4, 2 }, { 1, 4, 2, 3, 5, 3, 4, 2 },
				{ 1, 5, 4, 3, 5, 3, 4, 2 }, { 1, 2, 5, 4, 2, 3, 4, 2 },
				{ 1, 3, 2, 4, 2, 3, 4, 2 }, { 1, 4, 2, 4, 2, 3, 4, 2 },
				{ 1, 5, 3, 4, 2, 3, 4, 2 }, { 1, 2, 3, 5, 4, 3, 4, 2 },
				{ 1, 3, 4, 5, 4, 3, 4, 2 }, { 1, 4, 3, 5, 4, 3, 4, 2 },
				{ 1, 5, 2, 5, 4, 3, 4, 2 }, { 1, 2, 5, 2, 5, 4, 5, 2 },
				{ 1, 3, 4, 2, 5, 4, 5, 2 }, { 1, 4, 5, 2, 5, 4, 5, 2 },
				{ 1, 5, 3, 2, 5, 4, 5, 2 }, { 1, 2, 4, 3, 2, 4, 5, 2 },
				{ 1, 3, 5, 3, 2, 4, 5, 2 }, { 1, 4, 2, 3, 2, 4, 5, 2 },
				{ 1, 5, 4, 3, 2, 4, 5, 2 }, { 1, 2, 5, 4, 2, 4, 5, 2 },
				{ 1, 3, 2, 4, 2, 4, 5, 2 }, { 1, 4, 2, 4, 2, 4, 5, 2 },
				{ 1, 5, 3, 4, 2, 4, 5, 2 }, { 1, 2, 3, 5, 3, 4, 5, 2 },
				{ 1, 3, 4, 5, 3, 4, 5, 2 }, { 1, 4, 3, 5, 3, 4, 5, 2 },
				{ 1, 5, 2, 5, 3, 4, 5, 2 }, { 1, 2, 5, 2, 3, 5, 3, 2 },
				{ 1, 3, 4, 2, 3, 5, 3, 2 }, { 1, 4, 5, 2, 3, 5, 3, 2 },
				{ 1, 5, 3, 2, 3, 5, 3, 2 }, { 1, 2, 4, 3, 4, 5, 3, 2 },
				{ 1, 3, 5, 3, 4, 5, 3, 2 }, { 1, 4, 2, 3, 4, 5, 3, 2 },
				{ 1, 5, 4, 3, 4, 5, 3, 2 }, { 1, 2, 5, 4, 3, 5, 3, 2 },
				{ 1, 3, 2, 4, 3, 5, 3, 2 }, { 1, 4, 2, 4, 3, 5, 3, 2 },
				{ 1, 5, 3, 4, 3, 5, 3, 2 }, { 1, 2, 3, 5, 2, 5, 3, 2 },
				{ 1, 3, 4, 5, 2, 5, 3, 2 }, { 1, 4, 3, 5, 2, 5, 3, 2 },
				{ 1, 5, 2, 5, 2, 5, 3, 2 }, { 1, 2, 5, 2, 5, 2, 4, 3 },
				{ 1, 3, 4, 2, 5, 2, 4, 3 }, { 1, 4, 5, 2, 5, 2, 4, 3 },
				{ 1, 5, 3, 2, 5, 2, 4, 3 }, { 1, 2, 4, 3, 4, 2, 4, 3 },
				{ 1, 3, 5, 3, 4, 2, 4, 3 }, { 1, 4, 2, 3, 4, 2, 4, 3 },
				{ 1, 5, 4, 3, 4, 2, 4, 3 }, { 1, 2, 5, 4, 5, 2, 4, 3 },
				{ 1, 3, 2, 4, 5, 2, 4, 3 }, { 1, 4, 2, 4, 5, 2, 4, 3 },
				{ 1, 5, 3, 4, 5, 2, 4, 3 }, { 1, 2, 3, 5, 3, 2, 4, 3 },
				{ 1, 3, 4, 5, 3, 2, 4, 3 }, { 1, 4, 3, 5, 3, 2, 4, 3 },
				{ 1, 5, 2, 5, 3, 2, 4, 3 }, { 1, 2, 5, 2, 4, 3, 5, 3 },
				{ 1, 3, 4, 2, 4, 3, 5, 3 }, { 1, 4, 5, 2, 4, 3, 5, 3 },
				{ 1, 5, 3, 2, 4, 3, 5, 3 }, { 1, 2, 4, 3, 5, 3, 5, 3 },
				{ 1, 3, 5, 3, 5, 3, 5, 3 }, { 1, 4, 2, 3, 5, 3, 5, 3 },
				{ 1, 5, 4, 3, 5, 3, 5, 3 }, { 1, 2, 5, 4, 2, 3, 5, 3 },
				{ 1, 3, 2, 4, 2, 3, 5, 3 }, { 1, 4, 2, 4, 2, 3, 5, 3 },
				{ 1, 5, 3, 4, 2, 3, 5, 3 }, { 1, 2, 3, 5, 4, 3, 5, 3 },
				{ 1, 3, 4, 5, 4, 3, 5, 3 }, { 1, 4, 3, 5, 4, 3, 5, 3 },
				{ 1, 5, 2, 5, 4, 3, 5, 3 }, { 1, 2, 5, 2, 5, 4, 2, 3 },
				{ 1, 3, 4, 2, 5, 4, 2, 3 }, { 1, 4, 5, 2, 5, 4, 2, 3 },
				{ 1, 5, 3, 2, 5, 4, 2, 3 }, { 1, 2, 4, 3, 2, 4, 2, 3 },
				{ 1, 3, 5, 3, 2, 4, 2, 3 }, { 1, 4, 2, 3, 2, 4, 2, 3 },
				{ 1, 5, 4, 3, 2, 4, 2, 3 }, { 1, 2, 5, 4, 2, 4, 2, 3 },
				{ 1, 3, 2, 4, 2, 4, 2, 3 }, { 1, 4, 2, 4, 2, 4, 2, 3 },
				{ 1, 5, 3, 4, 2, 4, 2, 3 }, { 1, 2, 3, 5, 3, 4, 2, 3 },
				{ 1, 3, 4, 5, 3, 4, 2, 3 }, { 1, 4, 3, 5, 3, 4, 2, 3 },
				{ 1, 5, 2, 5, 3, 4, 2, 3 }, { 1, 2, 5, 2, 3, 5, 4, 3 },
				{ 1, 3, 4, 2, 3, 5, 4, 3 }, { 1, 4, 5, 2, 3, 5, 4, 3 },
				{ 1, 5, 3, 2, 3, 5, 4, 3 }, { 1, 2, 4, 3, 4, 5, 4, 3 },
				{ 1, 3, 5, 3, 4, 5, 4, 3 }, { 1, 4, 2, 3, 4, 5, 4, 3 },
				{ 1, 5, 4, 3, 4, 5, 4, 3 }, { 1, 2, 5, 4, 3, 5, 4, 3 },
				{ 1, 3, 2, 4, 3, 5, 4, 3 }, { 1, 4, 2, 4, 3, 5, 4, 3 },
				{ 1, 5, 3, 4, 3, 5, 4, 3 }, { 1, 2, 3, 5, 2, 5, 4, 3 },
				{ 1, 3, 4, 5, 2, 5, 4, 3 }, { 1, 4, 3, 5, 2, 5, 4, 3 },
				{ 1, 5, 2, 5, 2, 5, 4, 3 }, { 1, 2, 5, 2, 5, 2, 5, 4 },
				{ 1, 3, 4, 2, 5, 2, 5, 4 }, { 1, 4, 5, 2, 5, 2, 5, 4 },
				{ 1, 5, 3, 2, 5, 2, 5, 4 }, { 1, 2, 4, 3, 4, 2, 5, 4 },
				{ 1, 3, 5, 3, 4, 2, 5, 4 }, { 1, 4, 2, 3, 4, 2, 5, 4 },
				{ 1, 5, 4, 3, 4, 2, 5, 4 }, { 1, 2, 5, 4, 5, 2, 5, 4 },
				{ 1, 3, 2, 4, 5, 2, 5, 4 }, { 1, 4, 2, 4, 5, 2, 5, 4 },
				{ 1, 5, 3, 4, 5, 2, 5, 4 }, { 1, 2, 3, 5, 3, 2, 5, 4 },
				{ 1, 3, 4, 5, 3, 2, 5, 4 }, { 1, 4, 3, 5, 3, 2, 5, 4 },
				{ 1, 5, 2, 5, 3, 2, 5, 4 }, { 1, 2, 5, 2, 4, 3, 2, 4 },
				{ 1, 3, 4, 2, 4, 3, 2, 4 }, { 1, 4, 5, 2, 4, 3, 2, 4 },
				{ 1, 5, 3, 2, 4, 3, 2, 4 }, { 1, 2, 4, 3, 5, 3, 2, 4 },
				{ 1, 3, 5, 3, 5, 3, 2, 4 }, { 1, 4, 2, 3, 5, 3, 2, 4 },
				{ 1, 5, 4, 3, 5, 3, 2, 4 }, { 1, 2, 5, 4, 2, 3, 2, 4 },
				{ 1, 3, 2, 4, 2, 3, 2, 4 }, { 1, 4, 2, 4, 2, 3, 2, 4 },
				{ 1, 5, 3, 4, 2, 3, 2, 4 }, { 1, 2, 3, 5, 4, 3, 2, 4 },
				{ 1, 3, 4, 5, 4, 3, 2, 4 }, { 1, 4, 3, 5, 4, 3, 2, 4 },
				{ 1, 5, 2, 5, 4, 3, 2, 4 }, { 1, 2, 5, 2, 5, 4, 2, 4 },
				{ 1, 3, 4, 2, 5, 4, 2, 4 }, { 1, 4, 5, 2, 5, 4, 2, 4 },
				{ 1, 5, 3, 2, 5, 4, 2, 4 }, { 1, 2, 4, 3, 2, 4, 2, 4 },
				{ 1, 3, 5, 3, 2, 4, 2, 4 }, { 1, 4, 2, 3, 2, 4, 2, 4 },
				{ 1, 5, 4, 3, 2, 4, 2, 4 }, { 1, 2, 5, 4, 2, 4, 2, 4 },
				{ 1, 3, 2, 4, 2, 4, 2, 4 }, { 1, 4, 2, 4, 2, 4, 2, 4 },
				{ 1, 5, 3, 4, 2, 4, 2, 4 }, { 1, 2, 3, 5, 3, 4, 2, 4 },
				{ 1, 3, 4, 5, 3, 4, 2, 4 }, { 1, 4, 3, 5, 3, 4, 2, 4 },
				{ 1, 5, 2, 5, 3, 4, 2, 4 }, { 1, 2, 5, 2, 3, 5, 3, 4 },
				{ 1, 3, 4, 2, 3, 5, 3, 4 }, { 1, 4, 5, 2, 3, 5, 3, 4 },
				{ 1, 5, 3, 2, 3, 5, 3, 4 }, { 1, 2, 4, 3, 4, 5, 3, 4 },
				{ 1, 3, 5, 3, 4, 5, 3, 4 }, { 1, 4, 2, 3, 4, 5, 3, 4 },
				{ 1, 5, 4, 3, 4, 5, 3, 4 }, { 1, 2, 5, 4, 3, 5, 3, 4 },
				{ 1, 3, 2, 4, 3, 5, 3, 4 }, { 1, 4, 2, 4, 3, 5, 3, 4 },
				{ 1, 5, 3, 4, 3, 5, 3, 4 }, { 1, 2, 3, 5, 2, 5, 3, 4 },
				{ 1, 3, 4, 5, 2, 5, 3, 4 }, { 1, 4, 3, 5, 2, 5, 3, 4 },
				{ 1, 5, 2, 5, 2, 5, 3, 4 }, { 1, 2, 5, 2, 5, 2, 3, 5 },
				{ 1, 3, 4, 2, 5, 2, 3, 5 }, { 1, 4, 5, 2, 5, 2, 3, 5 },
				{ 1, 5, 3, 2, 5, 2, 3, 5 }, { 1, 2, 4, 3, 4, 2, 3, 5 },
				{ 1, 3, 5, 3, 4, 2, 3, 5 }, { 1, 4, 2, 3, 4, 2, 3, 5 },
				{ 1, 5, 4, 3, 4, 2, 3, 5 }, { 1, 2, 5, 4, 5, 2, 3, 5 },
				{ 1, 3, 2, 4, 5, 2, 3, 5 }, { 1, 4, 2, 4, 5, 2, 3, 5 },
				{ 1, 5, 3, 4, 5, 2, 3, 5 }, { 1, 2, 3, 5, 3, 2, 3, 5 },
				{ 1, 3, 4, 5, 3, 2, 3, 5 }, { 1, 4, 3, 5, 3, 2, 3, 5 },
				{ 1, 5, 2, 5, 3, 2, 3, 5 }, { 1, 2, 5, 2, 4, 3, 4, 5 },
				{ 1, 3, 4, 2, 4, 3, 4, 5 }, { 1, 4, 5, 2, 4, 3, 4, 5 },
				{ 1, 5, 3, 2, 4, 3, 4, 5 }, { 1, 2, 4, 3, 5, 3, 4, 5 },
				{ 1, 3, 5, 3, 5, 3, 4, 5 }, { 1, 4, 2, 3, 5, 3, 4, 5 },
				{ 1, 5, 4, 3, 5, 3, 4, 5 }, { 1, 2, 5, 4, 2, 3, 4, 5 },
				{ 1, 3, 2, 4, 2, 3, 4, 5 }, { 1, 4, 2, 4, 2, 3, 4, 5 },
				{ 1, 5, 3, 4, 2, 3, 4, 5 }, { 1, 2, 3, 5, 4, 3, 4, 5 },
				{ 1, 3, 4, 5, 4, 3, 4, 5 }, { 1, 4, 3, 5, 4, 3, 4, 5 },
				{ 1, 5, 2, 5, 4, 3, 4, 5 }, { 1, 2, 5, 2, 5, 4, 3, 5 },
				{ 1, 3, 4, 2, 5, 4, 3, 5 }, { 1, 4, 5, 2, 5, 4, 3, 5 },
				{ 1, 5, 3, 2, 5, 4, 3, 5 }, { 1, 2, 4, 3, 2, 4, 3, 5 },
				{ 1, 3, 5, 3, 2, 4, 3, 5 }, { 1, 4, 2, 3, 2, 4, 3, 5 },
				{ 1, 5, 4, 3, 2, 4, 3, 5 }, { 1, 2, 5, 4, 2, 4, 3, 5 },
				{ 1, 3, 2, 4, 2, 4, 3, 5 }, { 1, 4, 2, 4, 2, 4, 3, 5 },
				{ 1, 5, 3, 4, 2, 4, 3, 5 }, { 1, 2, 3, 5, 3, 4, 3, 5 },
				{ 1, 3, 4, 5, 3, 4, 3, 5 }, { 1, 4, 3, 5, 3, 4, 3, 5 },
				{ 1, 5, 2, 5, 3, 4, 3, 5 }, { 1, 2, 5, 2, 3, 5, 2, 5 },
				{ 1, 3, 4, 2, 3, 5, 2, 5 }, { 1, 4, 5, 2, 3, 5, 2, 5 },
				{ 1, 5, 3, 2, 3, 5, 2, 5 }, { 1, 2, 4, 3, 4, 5, 2, 5 },
				{ 1, 3, 5, 3, 4, 5, 2, 5 }, { 1, 4, 2, 3, 4, 5, 2, 5 },
				{ 1, 5, 4, 3, 4, 5, 2, 5 }, { 1, 2, 5, 4, 3, 5, 2, 5 },
				{ 1, 3, 2, 4, 3, 5, 2, 5 }, { 1, 4, 2, 4, 3, 5, 2, 5 },
				{ 1, 5, 3, 4, 3, 5, 2, 5 }, { 1, 2, 3, 5, 2, 5, 2, 5 },
				{ 1, 3, 4, 5, 2, 5, 2, 5 }, { 1, 4, 3, 5, 2, 5, 2, 5 },
				{ 1, 5, 2, 5, 2, 5, 2, 5 } };
	}

	private SuperstarsSoundGenerator() {
		soundEnabled = TalkingFriendsApplication.getMainActivity().isSoundEnabled();
		sampleRate = 44100;
		// At 44100 Hz these give a 1764-sample (40 ms) beep, a 4851-sample (110 ms) gap, a
		// 220-sample fade, and a fade-out starting at sample 1544.
		beepLength = (int) (sampleRate * .04f);
		beepGap = (int) (sampleRate * .11f);
		fadeInLength = (int) (sampleRate * 0.005f);
		fadeOutStart = beepLength - fadeInLength;

		cachedBeeps = new short[5][];

		// getMinBufferSize returns a negative error code when the format is unsupported;
		// totalLength 0 then serves as the "no audio" flag every public method checks, and the
		// cache stays unbuilt.
		if (AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT) <= 0) {
			totalLength = 0;
		} else {
			// Row 0 stands for all rows, since each has eight entries: 8 * 1764 + 7 * 4851 = 48069
			// samples, about 1.09 s, with no trailing gap after the last beep.
			totalLength = beepSequences[0].length * beepLength
					+ (beepSequences[0].length - 1) * beepGap;
			buildCache();
		}
	}

	/**
	 * Renders note n into cachedBeeps[n - 1] so buildSamples can copy tones instead of recomputing
	 * sines; cacheReady is set only after all five are filled.
	 */
	private void buildCache() {
		cachedBeeps[0] = new short[beepLength];
		cachedBeeps[1] = new short[beepLength];
		cachedBeeps[2] = new short[beepLength];
		cachedBeeps[3] = new short[beepLength];
		cachedBeeps[4] = new short[beepLength];
		renderBeep(1, cachedBeeps[0], 0, sampleRate);
		renderBeep(2, cachedBeeps[1], 0, sampleRate);
		renderBeep(3, cachedBeeps[2], 0, sampleRate);
		renderBeep(4, cachedBeeps[3], 0, sampleRate);
		renderBeep(5, cachedBeeps[4], 0, sampleRate);

		cacheReady = true;
	}

	/**
	 * Double-checked locking: the fast path skips the lock once created, and the second check
	 * inside stops two racing callers from both constructing.
	 */
	public static SuperstarsSoundGenerator getInstance() {
		if (instance != null) {
			return instance;
		}
		synchronized (SuperstarsSoundGenerator.class) {
			if (instance == null) {
				instance = new SuperstarsSoundGenerator();
			}
		}
		return instance;
	}

	public synchronized void playSound(int soundIndex) {
		if (!TalkingFriendsApplication.isSuperStarMode()) {
			if (!soundEnabled) {
				return;
			}
		}

		if (totalLength == 0) {
			return;
		}

		// Superstar mode overrides a disabled sound setting. Example: while sound 5 plays,
		// playSound(DEFAULT_BEEP) appends a beep to it, but playSound(7) is dropped. When nothing
		// plays, or the default beep plays, a new thread starts, and its run stops the old sound.
		if (playerThread == null) {
			playerThread = new SoundPlayerThread(soundIndex);
			playerThread.start();
		} else if (currentSound != null && currentSound.isPlaying()
				&& currentSound.soundIndex != DEFAULT_BEEP) {
			if (soundIndex == DEFAULT_BEEP) {
				currentSound.appendBeep(DEFAULT_BEEP);
			}
		} else {
			playerThread = new SoundPlayerThread(soundIndex);
			playerThread.start();
		}
	}
	

	/**
	 * Plays the given prepared sound unless a sound is still playing.
	 *
	 * @param superstarSound
	 *            sound to play
	 */
	public synchronized void playPingSound(SuperstarSound superstarSound){
		// Unlike playSound, this checks neither superstar mode nor soundEnabled, only audio
		// availability, and it never interrupts a playing sound.
		if (totalLength == 0) {
			return;
		}
		if (playerThread == null) {
			playerThread = new SoundPlayerThread(superstarSound);
			playerThread.start();
		} else if(currentSound != null && currentSound.isPlaying()){
			// still playing, ignore
		}else{
			playerThread = new SoundPlayerThread(superstarSound);
			playerThread.start();
		}
	}

	public synchronized void playSoundAfter(int prevSoundIndex, int soundIndex) {
		if (!TalkingFriendsApplication.isSuperStarMode()
				&& !soundEnabled) {
			return;
		}

		if (totalLength == 0) {
			return;
		}

		// Chains only onto the thread whose soundIndex equals prevSoundIndex while its sound still
		// plays. A different playing sound drops the request, and so does the absence of any
		// thread; only an idle existing thread leads to new playback. Threads built from a
		// SuperstarSound keep soundIndex -1, so they never match an index from 0 to 255.
		if (playerThread != null && playerThread.soundIndex == prevSoundIndex
				&& currentSound != null && currentSound.isPlaying()) {
			playerThread.addBeepToQue(soundIndex);
			Assert.isNull(
					null,
					"Failed to play beep after" + prevSoundIndex
							+ " Functionality not implemented");
		} else if (playerThread != null && currentSound != null
				&& currentSound.isPlaying()) {
			return;
		} else if (playerThread == null) {
			return;
		} else {
			playerThread = new SoundPlayerThread(soundIndex);
			playerThread.start();
		}
	}

	public void stopCurrentSound() {
		if (totalLength == 0) {
			return;
		}
		// With sound disabled outside superstar mode this returns before stopping, even if a sound
		// started while superstar mode was on is still playing.
		if (!TalkingFriendsApplication.isSuperStarMode()
				&& !soundEnabled) {
			return;
		}
		if (playerThread != null) {
			stopActive();
		}
	}

	public void playRepeatingSound(int soundIndex) {
		if (totalLength == 0) {
			return;
		}
		if (!TalkingFriendsApplication.isSuperStarMode()) {
			if (!soundEnabled) {
				return;
			}
		}
		lastRepeatTime = System.currentTimeMillis();
		playSound(soundIndex);
	}

	/**
	 * The null check covers calls made before any thread has set currentSound; run calls this
	 * while holding the instance lock.
	 */
	private void stopActive() {
		if (currentSound != null && currentSound.isPlaying()) {
			currentSound.stopPlaying();
		}
	}

	/**
	 * Renders one beep of the given note into the sample buffer, with a short
	 * fade in and fade out.
	 *
	 * @param beepNumber
	 *            Note number, 1-5
	 * @param psamples
	 *            Here we record sample
	 * @param start
	 *            Start position for sample recording
	 * @param sampleRate
	 *            Sample Rate
	 * @return returns beep length in samples
	 */
	private int renderBeep(int beepNumber, short psamples[], int start,
			int sampleRate) {
		int index = 0;
		// Example: note 1 at 17575 Hz gives 17575 * 2π / 44100 ≈ 2.504 radians per sample, about
		// 2.5 samples per cycle; all five tones stay below the 22050 Hz limit of this rate.
		float angleStep = beepFrequencies[beepNumber - 1] * (2.0f * pi) / sampleRate;
		for (int i = 0; i < beepLength; i++) {
			float sample = FloatMath.sin(i * angleStep);
			// The fade-in factor rises from 0 at index 0 to 1 at 220. The fade-out factor (1764 -
			// index) / 220 is 1 at 1544 and 1/220 at 1763, so each beep starts at silence and ends
			// near it, next to the zero gaps.
			if (index < fadeInLength)
				sample = sample * index / fadeInLength;
			else if (index >= fadeOutStart) {
				sample = sample * (beepLength - index) / fadeInLength;
			}
			long ival = (long) (sample * amplitude);

			index++;
			// Clamping before the narrowing cast keeps an out-of-range value from wrapping to the
			// opposite sign.
			if (ival < -32768) {
				ival = -32768;
			} else if (ival > 32767) {
				ival = 32767;
			}
			// psamples needs room for beepLength samples from start; otherwise
			// ArrayIndexOutOfBoundsException is thrown partway through.
			psamples[start++] = (short) ival;
		}
		return beepLength;
	}

	/**
	 * soundIndex must lie in 0-255 or the beepSequences lookup throws
	 * ArrayIndexOutOfBoundsException; this path has no range check of its own.
	 */
	public final SuperstarSound createSound(int soundIndex) {
		return new SuperstarSound(buildSamples(soundIndex));
	}

	private short[] buildSamples(int soundIndex) {
		short[] samples;

		if (totalLength == 0) {
			samples = new short[0];
		} else {
			// New short arrays are zero-filled, so the gaps between beeps are silence without
			// explicit writes; the beeps start at 0, 6615, 13230, and so on up to 46305.
			samples = new short[totalLength];
			int start = 0;

			if (!cacheReady) {
				int[] beepNumbers = beepSequences[soundIndex];
				for (int i = 0; i < 8; ++i) {
					int beepNumber = beepNumbers[i];
					renderBeep(beepNumber, samples, start, sampleRate);
					start += beepLength + beepGap;
				}
			} else {
				int[] beepNumbers = beepSequences[soundIndex];
				for (int i = 0; i < 8; ++i) {
					int beepNumber = beepNumbers[i];
					// Note n is copied from cachedBeeps[n - 1], which matches renderBeep's
					// beepFrequencies[n - 1] lookup.
					System.arraycopy(cachedBeeps[beepNumber - 1], 0, samples,
							start, beepLength);
					start += beepLength + beepGap;
				}
			}

		}
		return samples;
	}

	public void playSoundORArray(int[] array) {
		if (totalLength == 0) {
			return;
		} else {
			Assert.state(array != null);
			int len = array.length;
			// Math.random() lies in [0, 1), so pos is uniform over 0..len-1. An empty array makes
			// pos 0 and throws ArrayIndexOutOfBoundsException, and a null array fails Assert.state
			// with IllegalStateException.
			int pos = (int) (len * Math.random());
			playSound(array[pos]);
		}
	}

	public void playSoundOR(Integer... array) {
		if (totalLength == 0) {
			return;
		} else {
			Assert.state(array != null);
			int len = array.length;
			int pos = (int) (len * Math.random());
			// The chosen Integer is unboxed for playSound, so a null element throws
			// NullPointerException.
			playSound(array[pos]);
		}
	}

	public void playSoundAfterOR(int prevSoundIndex, Integer... array) {
		if (totalLength == 0) {
			return;
		} else {
			Assert.state(array != null);
			int len = array.length;
			int pos = (int) (len * Math.random());
			// The random pick then follows playSoundAfter's rules, so it may be queued, dropped,
			// or started.
			playSoundAfter(prevSoundIndex, array[pos]);
		}
	}

	public void playSoundAND(Integer... array) {
		if (totalLength == 0) {
			return;
		} else {
			Assert.state(array != null);
		}
	}

	/**
	 * Handles one playback per thread. It holds either a sound index to synthesize or a prebuilt
	 * SuperstarSound; in the second case soundIndex stays -1 and is passed to play as is.
	 */
	class SoundPlayerThread extends Thread {
		private int soundIndex = -1;
		private Queue<Integer> beepQueue = new LinkedList<Integer>();
		private SuperstarSound sound;

		public SoundPlayerThread(int soundIndex) {
			this.soundIndex = soundIndex;
		}
		
		public SoundPlayerThread(SuperstarSound sound) {
			this.sound = sound;
		}

		public void setChatPetzSoundIndex(int soundIndex) {
			this.soundIndex = soundIndex;
		}

		@Override
		public void run() {
			
			if(sound == null){
			
				// Assert.isTrue throws IllegalArgumentException, ending the thread before
				// currentSound changes; the check is skipped for a prebuilt sound.
				Assert.isTrue(
						soundIndex < 256 && soundIndex >= 0,
						"Wrong chat petz beep number entered: " + soundIndex
								+ " Valid numbers are 0-255");
			}
			if (sampleRate >= 40000) {
				// Samples are built before taking the lock, so synthesis does not hold up the play
				// methods. The stop and swap then happen together under the same instance lock
				// those methods use, and playback starts after the lock is released.
				SuperstarSound next = (sound == null) ? createSound(soundIndex) : sound;
				synchronized (SuperstarsSoundGenerator.this) {
					stopActive();
					currentSound = next;
				}
				next.play(soundIndex);
			}
		}
		
		/**
		 * Dereferences currentSound without a null check, relying on its only caller having
		 * checked it under the lock; ids are queued only while that sound plays.
		 */
		public void addBeepToQue(int chatPetzSoundNumber) {
			if (currentSound.isPlaying()) {
				beepQueue.add(chatPetzSoundNumber);

			}
		}
	}
	
	
	/**
	 * Written only in SoundPlayerThread.run under the instance lock; the play methods read it to
	 * choose between starting, appending and dropping.
	 */
	private SuperstarSound currentSound;
}
