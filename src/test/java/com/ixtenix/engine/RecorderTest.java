/*
 * Runs the app under Robolectric with a fake microphone that delivers samples in real time. The
 * tests press record, wait for the recorder to finish, and check the output: the MP4's frame and
 * sample counts, the pitched voice and the poster image. Two edge cases are covered: a stop before
 * any voice and a render that is quit. Each test shares the Engine's recorder and the StateManager
 * singleton, and relies on the order recordTake, then awaitVideo, then rendering.
 */
package com.ixtenix.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioRecord;
import android.os.Looper;

import com.ixtenix.engine.sound.Sound;
import com.ixtenix.engine.soundProcessing.SoundProcessingSettings;
import com.ixtenix.ffmpeg.JFFMPEG;
import com.ixtenix.gamelogic.StateManager;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.tomformessenger.Main;
import com.ixtenix.video.avi.AviCreator;
import com.ixtenix.video.avi.AviCreatorListener;
import com.ixtenix.video.avi.AviData;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.ColorUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes recorded from the record button of the started app, with a 300 Hz voice on the
 * microphone in real time.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecorderTest {
	/**
	 * One frame carries RATE / 10 samples, which is how the tests convert frame counts to sample
	 * counts.
	 */
	private static final int RATE = TalkingFriendsApplication.samplingRate;

	/** Until when (ms) the microphone carries the voice. */
	private volatile long voiceUntil;
	private ActivityController<Main> controller;
	private Main main;
	private Recorder recorder;
	private final List<Object> rendered = new ArrayList<Object>();

	@Before
	public void setUp() {
		// Each read sleeps for as long as size samples take at RATE, so the app sees the voice in
		// real time. n counts samples across reads, which keeps the 300 Hz sine continuous between
		// buffers.
		ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
			@Override
			public ShadowAudioRecord.AudioRecordSource get(AudioRecord audioRecord) {
				return new ShadowAudioRecord.AudioRecordSource() {
					long n;

					@Override
					public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
						sleep(size * 1000L / RATE);
						boolean voice = System.currentTimeMillis() < voiceUntil;
						for (int i = 0; i < size; i++, n++) {
							// An amplitude of 12000 stays inside the short range. When voiceUntil
							// has passed, the reads carry silence.
							buffer[offset + i] = (short) (voice ? 12000 * Math.sin(2 * Math.PI * 300 * n / RATE) : 0);
						}
						return size;
					}
				};
			}
		});
		// setup runs create, start and resume, so onResume has already started the game.
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		recorder = Engine.getInstance().recorder;
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		ShadowAudioRecord.clearSource();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Lets the app run for ms, its main looper included. */
	private void run(long ms) {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			// Idling every 20 ms runs the main looper's posted work while the recorder threads run
			// in real time.
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses record, talks for voiceMs and presses stop. */
	private void recordTake(long voiceMs) {
		// Action 5 is fired twice: once to start recording and once to stop. The voice starts
		// right after the first press.
		StateManager.getInstance().fireAction(5);
		voiceUntil = System.currentTimeMillis() + voiceMs;
		run(voiceMs);
		StateManager.getInstance().fireAction(5);
	}

	private void awaitVideo() {
		// Waits at least 1500 × 20 ms = 30 s before the assertion fails.
		for (int i = 0; i < 1500 && recorder.recording; i++) {
			run(20);
		}
		assertFalse(recorder.recording);
	}

	private AviCreatorListener renderListener() {
		// Keeps every report in order: progress values, the AviData on completion, or "quit".
		return new AviCreatorListener() {
			@Override
			public void onProgressUpdate(double progress) {
				rendered.add(progress);
			}

			@Override
			public void onComplete(AviData data) {
				rendered.add(data);
			}

			@Override
			public void onQuit() {
				rendered.add("quit");
			}
		};
	}

	private static double frequency(short[] samples, int from, int to) {
		int crossings = 0;
		for (int i = from + 1; i < to; i++) {
			if ((samples[i] < 0) != (samples[i - 1] < 0)) {
				crossings++;
			}
		}
		// A sine crosses zero twice per cycle. For example, 600 crossings over RATE samples (one
		// second) give 300 Hz.
		return crossings / 2.0 * RATE / (to - from);
	}

	@Test
	public void aTakeBecomesAnMp4OfItsFramesAndPitchedVoiceWithFrameZeroAsPoster() throws Exception {
		recordTake(2000);
		awaitVideo();
		AviCreator.renderAvi(true, renderListener());
		run(300);

		File video = TalkingFriendsApplication.getVideoFile();
		MP4Demuxer mp4 = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(video));
		assertEquals(recorder.frameCount, mp4.getVideoTrack().getMeta().getTotalFrames());
		// endFrame is the index of the last frame, so the count is one more.
		assertEquals(recorder.endFrame + 1, recorder.frameCount);
		assertEquals(video.getAbsolutePath(), ((AviData) rendered.get(rendered.size() - 1)).path);
		// Integer percent, so it is 100 only when the frame number has reached frameCount.
		assertEquals(100, JFFMPEG.getFrameNumber() * 100 / recorder.frameCount);

		// the sound track is the mix: the pitched voice where only it plays
		DemuxerTrack audio = mp4.getAudioTracks().get(0);
		// Sized for frameCount × RATE / 10 samples of 2 bytes each, so packets beyond that length
		// would overflow the buffer.
		ByteBuffer pcm = ByteBuffer.allocate(recorder.frameCount * RATE / 10 * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (Packet packet; (packet = audio.nextFrame()) != null;) {
			pcm.put(packet.getData());
		}
		short[] track = new short[pcm.position() / 2];
		((ByteBuffer) pcm.flip()).asShortBuffer().get(track);
		assertEquals(recorder.frameCount * RATE / 10, track.length);
		// The voice sound is read from its start and must match the track from sample 0.
		Sound voice = recorder.frameSounds[0].get(0);
		voice.resetSoundPosition();
		int at = 0;
		for (short[] chunk; (chunk = voice.readSamples()) != null;) {
			for (short sample : chunk) {
				assertEquals(sample, track[at++]);
			}
		}
		// The first sample of the talk frames, which follow the intro.
		int talk = main.introFrameCount * RATE / 10;
		assertTrue(at > talk + RATE);
		SoundProcessingSettings pitch = main.characterManager.getCurrentCharacter().getSoundProcessingSettings();
		// The pitch is measured from 0.2 s to 1 s into the talk. The expected value is 300 Hz
		// scaled by 2^(semitones / 12) and by (1 + rateChange / 100), within 8 Hz; for example,
		// +12 semitones and no rate change give 600 Hz.
		assertEquals(300 * Math.pow(2, pitch.pitchSemiTones / 12.0) * (1 + pitch.rateChange / 100),
				frequency(track, talk + RATE / 5, talk + RATE), 8);

		// the poster is the first frame
		byte[] jpg = Files.readAllBytes(TalkingFriendsApplication.getJpgFile().toPath());
		Bitmap poster = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
		Picture first = FrameGrab.createFrameGrab(NIOUtils.readableChannel(video)).getNativeFrame();
		Picture rgb = Picture.create(first.getWidth(), first.getHeight(), ColorSpace.RGB);
		ColorUtil.getTransform(first.getColor(), ColorSpace.RGB).transform(first, rgb);
		for (int[] point : new int[][] { { 10, 10 }, { 160, 240 }, { 300, 460 } }) {
			int pixel = poster.getPixel(point[0], point[1]);
			// Index into the packed RGB plane, at 3 bytes per pixel.
			int o = 3 * (point[1] * rgb.getWidth() + point[0]);
			for (int c = 0; c < 3; c++) {
				// c = 0, 1 and 2 pick red, green and blue from the ARGB pixel. Adding 128 moves
				// jcodec's byte values back into 0..255, and 24 allows for JPEG and video
				// compression loss.
				assertEquals(pixel >> (16 - 8 * c) & 0xff, rgb.getPlaneData(0)[o + c] + 128, 24);
			}
		}
	}

	@Test
	public void aStopBeforeAnyVoiceEndsTheTakeWithTheIntroAndEndClipsOnly() throws Exception {
		recordTake(0);
		// Conversion has already begun right after the stop.
		assertTrue(recorder.converting);
		awaitVideo();

		// 3 intro frames, 3 end frames and the end's last frame held 10 more
		assertEquals(16, recorder.frameCount);
		MP4Demuxer mp4 = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(TalkingFriendsApplication.getVideoFile()));
		assertEquals(16, mp4.getVideoTrack().getMeta().getTotalFrames());
		// After the conversion, the app is still in the recording state.
		assertEquals(main.recordingState, StateManager.getInstance().getCurrentState());
	}

	@Test
	public void quittingTheConversionReportsQuitAndLeavesNoVideo() throws Exception {
		recordTake(0);
		AviCreator.renderAvi(true, renderListener());
		// These two actions are fired while rendering runs, and the rendering must then end with
		// onQuit.
		StateManager.getInstance().fireAction(-2);
		StateManager.getInstance().fireAction(-15);
		awaitVideo();
		run(300);

		assertTrue(rendered.contains("quit"));
		for (Object report : rendered) {
			assertFalse(report instanceof AviData);
		}
		// A quit render leaves neither a video file nor AviData on the recorder.
		assertFalse(TalkingFriendsApplication.getVideoFile().exists());
		assertNull(recorder.getAviData());
	}
}
