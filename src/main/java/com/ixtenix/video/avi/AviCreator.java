/*
 * Turns the engine's recorded frames and sound lists into a video or MP3 file through ffmpeg, and
 * also wraps an MJPG Avi writer for direct frame and audio appends. createAviFile pads the frame
 * list and renders each frame to a numbered JPEG in a temporary directory, using several worker
 * threads. It then mixes each frame's sounds into one raw PCM file, runs ffmpeg on both, and
 * deletes the directory. Progress goes through a Handler to an AviCreatorListener: the JPEG phase
 * reports 0 to 50 and the ffmpeg phase 50 to 100. The static cancelled flag, set by
 * quitConverting, is polled at each stage, and renderAvi1 holds renderLock around each
 * createAviFile run so its renders run one at a time.
 */
package com.ixtenix.video.avi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.Recorder;
import com.ixtenix.engine.animation.BitmapProxy;
import com.ixtenix.engine.animation.Effect;
import com.ixtenix.engine.sound.Sound;
import com.ixtenix.ffmpeg.JFFMPEG;
import com.ixtenix.jpeg2avi.Avi;
import com.ixtenix.jpeg2avi.AviAudio;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AviCreator {
	private Avi avi;
	private AviAudio audio;

	public static Handler handler;

	public static final String TAG = AviCreator.class.getName();

	public AviCreator(String iPath, int iScreenWidth, int iScreenHeight,
			int iFrameRate, int samplingRate, int channels, int audioSampleSize)
			throws Exception {
		this(new File(iPath), iScreenWidth, iScreenHeight, iFrameRate,
				samplingRate, channels, audioSampleSize);
	}

	public AviCreator(File iPath, int iScreenWidth, int iScreenHeight,
			int iFrameRate, int samplingRate, int channels, int audioSampleSize)
			throws Exception {
		// Creates any missing parent directories before the Avi writer opens its path.
		iPath.getParentFile().mkdirs();

		audio = new AviAudio(samplingRate, channels, audioSampleSize);
		avi = new Avi(iPath.getAbsolutePath(), iScreenWidth, iScreenHeight,
				"MJPG", iFrameRate, audio);
	}

	public void addImage(byte[] image) throws IOException {
		avi.addFrame(image, image.length);
	}

	/**
	 * Sizes the frame by is.available() and takes a single read call, so it expects the whole
	 * image to be available at once.
	 */
	public void addImage(InputStream is) throws IOException {
		byte[] image = new byte[is.available()];
		is.read(image);
		addImage(image);
	}

	public void addSound(byte[] soundArr) throws IOException {
		avi.addAudio(soundArr, soundArr.length);
	}

	/**
	 * duration goes where the other overload passes the array length.
	 */
	public void addSound(byte[] soundArr, int duration) throws IOException {
		avi.addAudio(soundArr, duration);
	}

	public void close() throws IOException {
		avi.close();
	}

	/**
	 * Listener last registered by renderAvi1 or Progress; quitConverting calls its onQuit
	 * directly.
	 */
	private static AviCreatorListener listener;
	private static final Lock renderLock = new ReentrantLock();

	/**
	 * Volatile because frame workers and the mixing loop poll it while another thread sets it;
	 * each render start clears it.
	 */
	protected static volatile boolean cancelled;

	/**
	 * When true, real frames are drawn on a per-worker blank bitmap instead of the proxy's own
	 * image; read from isSoundReady on each createAviFile call.
	 */
	private static boolean useBlankBitmap;
	
	/**
	 * Returns null when bitmapProxies is null or the render is cancelled; an already existing
	 * output is returned with duration and size set to -1.
	 */
	public static AviData createAviFile(boolean forSend,
			TalkingFriendsApplication mainProxy, BitmapProxy[] bitmapProxies,
			List<Sound>[] soundsAdd, Handler handler,
			List<Sound>[] soundsRemove, List<BitmapProxy>[] bitmapOverlays,
			Effect[] effects, boolean isMMS, List<Sound>[] soundsEnd,
			final boolean onlyMusic) throws Exception {

		Recorder rec = Engine.getInstance().recorder;
		int audioSamples[] = rec.audioSamples;
		if (bitmapProxies == null)
			return null;

		// Copies the first min(frameCount, maxFrames) per-frame volume lists, e.g. 300 recorded
		// frames with maxFrames 250 keep 250. The result is null when there are no lists or no
		// recorded frames.
		List<Recorder.VolumeData>[] outVolume = rec.volumes == null ? null
				: rec.frameCount == 0 ? null
						: new List[rec.frameCount > rec.maxFrames ? rec.maxFrames
								: rec.frameCount];
		if (outVolume != null)
			System.arraycopy(rec.volumes, 0, outVolume, 0, outVolume.length);

		List<Sound>[] lSoundsLooping = rec.loopingSounds == null ? null
				: rec.frameCount == 0 ? null
						: new List[rec.frameCount > rec.maxFrames ? rec.maxFrames
								: rec.frameCount];
		if (lSoundsLooping != null)
			System.arraycopy(rec.loopingSounds, 0, lSoundsLooping, 0,
					lSoundsLooping.length);

		useBlankBitmap = TalkingFriendsApplication.getMainActivity().isSoundReady();

		File file;
		// Reuses an existing output. A send request takes the video or MP3 file and copies the
		// saved movie into the video path when only the movie exists; a save request does the
		// reverse. onlyMusic never falls back to the movie.
		if (forSend) {
			if (onlyMusic) {
				file = TalkingFriendsApplication.getMp3File();
			} else {
			file = TalkingFriendsApplication.getVideoFile(isMMS);
			}
			if (file.exists()) {
				return new AviData(file.getAbsolutePath(), -1, -1);
			} else {
				File movieFile = TalkingFriendsApplication.getMovieFile(isMMS);
				if (!onlyMusic && movieFile.exists()) {
					file.getParentFile().mkdirs();
					Util.copyFile(movieFile, file);
					return new AviData(file.getAbsolutePath(), -1, -1);
				}
			}
		} else {
			file = TalkingFriendsApplication.getMovieFile(isMMS);
			if (file.exists()) {
				return new AviData(file.getAbsolutePath(), -1, -1);
			} else {
				File videoFile = TalkingFriendsApplication.getVideoFile(isMMS);
				if (videoFile.exists()) {
					file.getParentFile().mkdirs();
					Util.copyFile(videoFile, file);
					return new AviData(file.getAbsolutePath(), -1, -1);
				}
			}
		}

		file.getParentFile().mkdirs();

		final int lBlankAviBegin = bitmapProxies.length;
		handler.sendMessage(handler.obtainMessage(
				AviCreatorListener.MSG_PROGRESS_INIT, lBlankAviBegin * 2));

		int lBlankAviNumFrames = 0;

		// Pad with blank frames up to a multiple of ten frames plus a tail.
		List<BitmapProxy> lLengthBitmaps = new ArrayList<BitmapProxy>(Arrays
				.asList(bitmapProxies));
		// Pads to a multiple of ten with 37 to 46 extra frames: 23 frames gets 7, stays above 6,
		// then gets 30 more, for 60 in total. 25 frames gets 5, then 10, then 30, for 70.
		if (lBlankAviBegin % 10 != 0) {
			lBlankAviNumFrames += 10 - (lBlankAviBegin % 10);
		}

		if (lBlankAviNumFrames <= 6) {
			lBlankAviNumFrames += 10;
		}

		lBlankAviNumFrames += 30;

		for (int i = 0; i < lBlankAviNumFrames; i++) {
			// Padding frames get no overlays, no blank-mode drawing and silent audio, because
			// those steps check i against lBlankAviBegin.
			lLengthBitmaps.add(new BitmapProxy("animations/padding/padding.jpg"));
		}

		bitmapProxies = lLengthBitmaps.toArray(new BitmapProxy[] {});

		final int numFrames = bitmapProxies.length;

		// Holds the JPEGs and the raw audio; it is emptied before use and deleted in the finally
		// block.
		File tempRawDir = new File(TalkingFriendsApplication
				.getAssetsDirectory(), ".AR");
		if (tempRawDir.exists()) {
			if (tempRawDir.isDirectory()) {
				for (File f : tempRawDir.listFiles()) {
					f.delete();
				}
			}
		} else
			tempRawDir.mkdirs();

		final File tempDir = tempRawDir;
		File arFile = new File(tempDir, "AR.raw");
		OutputStream os = new FileOutputStream(arFile);

		final Map<String, byte[]> bitmapCache = new HashMap<String, byte[]>();
		// Sounds playing at the current frame of the mixing loop, added and removed per frame.
		final List<Sound> sounds = new LinkedList<Sound>();

		final TalkingFriendsApplication mainProxyFinal = mainProxy;
		final Effect[] effectsFinal = effects;
		final List<Sound>[] soundsAddFinal = soundsAdd;
		final List<Sound>[] soundsEndFinal = soundsRemove;
		final List<Sound>[] soundsEnd2Final = soundsEnd;
		final boolean audioOnlyFinal = onlyMusic;

		// Shared by all workers: index counts finished frames under its own monitor, and error
		// holds a failure to rethrow after the join.
		class Counter {
			int index;
			Exception error;
		}
		final Counter lCounter = new Counter();

		try {
			// Twice the core count when there is more than one core, e.g. 4 cores give 8 threads.
			int threadCount = com.ixtenix.funnetworks.util.Util.getCpuCores();
			if (threadCount > 1)
				threadCount *= 2;
			Thread[] threads = new Thread[threadCount];
			for (int t = 0; t < threadCount; t++) {
				// Each worker gets a contiguous range; 60 frames over 8 threads give 0-7, 7-15,
				// 15-22 and so on.
				final int from = t * numFrames / threadCount;
				int to = (t + 1) * numFrames / threadCount;

				class FrameConverter implements Runnable {

					int from;
					int to;

					BitmapProxy[] proxies;
					Effect effect;
					Bitmap bitmap;
					/**
					 * Padded total, used only to scale this phase's progress to 0-50.
					 */
					int frameCount;

					FrameConverter(int from, int to) {
						this.from = from;
						this.to = to;
						// Each worker owns one RGB_565 bitmap at design size, reused for every
						// blank-mode frame and recycled in the finally when the worker ends.
						bitmap = Bitmap.createBitmap(
								(int) TalkingFriendsApplication.getMainActivity().designWidth,
								(int) TalkingFriendsApplication.getMainActivity().designHeight,
								Bitmap.Config.RGB_565);
					}

					@Override
					public void run() {
						try {
							frameLoop: for (int i = from; i < to; i++) {
								if (cancelled)
									return;

								if (!audioOnlyFinal) {
									// The first non-null effect in this worker's range is reset
									// and then applies to that frame and every later frame of the
									// same worker, advancing one step per frame.
									if (effect == null) {
										if (effectsFinal != null
												&& i < effectsFinal.length) {
											effect = effectsFinal[i];
											if (effect != null)
												effect.reset();
										}
									}

									if (effect != null)
										effect.nextEffectFrame();

									// Zero-padding the index to four digits matches ffmpeg's %04d
									// input pattern.
									final File file = new File(
											tempDir,
											String.format(Locale.US,
													"%04d.jpg", i));
									// A frame must be drawn when it has no proxy, or when it is a
									// real frame in blank-bitmap mode.
									boolean necessaryToDraw = proxies[i] == null
											|| (useBlankBitmap && i < lBlankAviBegin);

									// Fast path: with no overlay, effect or forced drawing, an
									// enabled proxy's stored bytes are written straight to the
									// JPEG file without decoding.
									if ((i >= bitmapOverlays.length || i >= lBlankAviBegin || bitmapOverlays[i] == null)
											&& !necessaryToDraw
											&& effect == null
											&& proxies[i].enabled) {
										bitmapCache.get(proxies[i].path);

										try {
											Util.copyFile(proxies[i].readBytes(mainProxyFinal), file);
										} catch (IOException ex) {
											// A failed copy ends this thread's loop and is
											// reported after the join.
											lCounter.error = ex;
											break frameLoop;
										}
									} else {
										try {
											BitmapProxy proxy = proxies[i];
											List<BitmapProxy> overlays = (i >= bitmapOverlays.length || i >= lBlankAviBegin) ? null
													: bitmapOverlays[i];

											Bitmap b;
											// Blank mode draws on the worker's own bitmap,
											// recreating it only if it is missing or recycled.
											if (useBlankBitmap) {
												b = bitmap;
												if (b == null
														|| b.isRecycled())
													b = Bitmap.createBitmap(
															(int) TalkingFriendsApplication.getMainActivity().designWidth,
															(int) TalkingFriendsApplication.getMainActivity().designHeight,
															Bitmap.Config.RGB_565);
											} else {
												// Otherwise the proxy's bitmap is redrawn through
												// DEFAULT_MATRIX and copied to a mutable RGB_565
												// bitmap that a Canvas can draw on. The source is
												// recycled only for enabled proxies.
												Bitmap lBMP = proxy.getBitmap(
														mainProxyFinal, false);
												b = Bitmap
														.createBitmap(lBMP, 0, 0,
																lBMP.getWidth(),
																lBMP.getHeight(),
																TalkingFriendsApplication
																		.getMainActivity().DEFAULT_MATRIX,
																true)
														.copy(
																Bitmap.Config.RGB_565,
																true);
												if (proxy.enabled)
													lBMP.recycle();
											}

											Canvas c = new Canvas(b);

											if (overlays != null) {
												for (BitmapProxy overlay : overlays) {
													Bitmap oBitmap = overlay
															.getBitmap(
																	TalkingFriendsApplication
																			.getInstance(),
																	false);

													// The two translations add up, so the overlay's
													// top-left lands at (sourceWidth + frameWidth,
													// sourceHeight + frameHeight).
													Matrix m = new Matrix();
													m.preTranslate(
															overlay.sourceWidth,
															overlay.sourceHeight);
													m.postTranslate(
															overlay.frameWidth,
															overlay.frameHeight);
													c.drawBitmap(oBitmap, m, null);

													if (overlay.enabled)
														Engine.recycle(oBitmap);
												}
											}

											if (effect != null)
												effect.draw(c);

											ByteArrayOutputStream out = new ByteArrayOutputStream();
											// Quality 50; the whole image is encoded in memory
											// before the file is written.
											b.compress(Bitmap.CompressFormat.JPEG,
													50, out);
											out.close();

											// The blank-mode bitmap belongs to the worker and must
											// survive for its next frame.
											if (!useBlankBitmap)
												Engine.recycle(b);

											InputStream fIs = new ByteArrayInputStream(
													out.toByteArray());
											try {
												Util.copyFile(fIs, file);
											} finally {
												fIs.close();
											}
										} catch (Exception ex) {
											// A frame that fails to render ends this thread's loop
											// and is reported after the join.
											lCounter.error = ex;
											break frameLoop;
										}
									}
								}

								// Counted even in audio-only runs, so progress still advances;
								// with 60 frames, index 30 reports 25.0.
								int index;
								synchronized (lCounter) {
									index = ++lCounter.index;
								}

								if (index % 10 == 0) {
									double progress = 50.0 * index
											/ frameCount;
									handler.sendMessage(handler.obtainMessage(
											AviCreatorListener.MSG_PROGRESS,
											progress));
								}
							}
						} finally {
							bitmap.recycle();
						}
					}
				}
				FrameConverter toJpeg = new FrameConverter(from, to);
				toJpeg.frameCount = numFrames;
				toJpeg.effect = null;
				toJpeg.proxies = bitmapProxies;

				threads[t] = new Thread(toJpeg);
				threads[t].start();
			}

			// All workers finish before mixing starts; when several fail, the error stored last is
			// the one thrown.
			for (Thread thread : threads) {
				thread.join();
			}
			if (lCounter.error != null)
				throw lCounter.error;

			// Mix the sounds of each frame into 16-bit little-endian PCM.
			int lSamplingRate = TalkingFriendsApplication.samplingRate;
			// Writes one tenth of a second of audio per frame, matching ffmpeg's 10 frames per
			// second so audio and video lengths agree. Padding frames and frames past soundsAdd
			// get silence.
			int frame = 0;
			while (frame < numFrames) {
				if (cancelled)
					return null;

				if (frame < soundsAddFinal.length
						&& frame < lBlankAviBegin) {
					List<Sound> addS = soundsAddFinal[frame];
					if (addS != null) {
						for (Sound sound : addS) {
							if (sound != null) {
								sounds.add(sound);
								sound.resetSoundPosition();
								sound.resetFadeOut();
								sound.resetLooping();
							}
						}
					}

					// soundsRemove and soundsEnd are indexed with no length check, so they need
					// entries for every frame that soundsAdd covers. Removal compares by identity.
					List<Sound> remS = soundsEndFinal[frame];
					if (remS != null) {
						for (Sound sound : remS) {
							if (sound != null) {
								Iterator<Sound> it = sounds.iterator();
								while (it.hasNext()) {
									Sound ss = (Sound) it.next();
									if (ss == sound)
										it.remove();
								}
							}
						}

					}

					// Looping stops and fade-outs start only for sounds already playing.
					if (lSoundsLooping != null && lSoundsLooping[frame] != null) {
						for (Sound sound : lSoundsLooping[frame]) {
							if (sounds.contains(sound)) {
								sound.stopLooping();
							}
						}
					}

					if (soundsEnd2Final[frame] != null) {
						for (Sound sound : soundsEnd2Final[frame]) {
							if (sounds.contains(sound)) {
								sound.startFadeOut();
							}
						}
					}

					// Each playing sound advances its fade once per frame, before the volumes are
					// set and the samples read.
					for (Sound sound : sounds) {
						sound.fadeOut();
					}

					if (outVolume != null && outVolume[frame] != null)
						for (Recorder.VolumeData punkt : outVolume[frame])
							punkt.setVolume();

					short[] sum = new short[lSamplingRate / 10];
					Arrays.fill(sum, (short) 0);
					for (Sound sound : sounds) {
						if (sound != null) {
							short[] iSound = sound.readSamples();
							// Each sound is scaled by (0.8 + 0.2n)/n for n active sounds: 1.0 for
							// one, 0.6 each for two, 0.4 each for four. readSamples must return no
							// more than samplingRate/10 samples. A sum past the short range is
							// clipped to it.
							for (int j = 0; iSound != null && j < iSound.length; j++)
								sum[j] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE,
										sum[j] + (int) (iSound[j]
										* (0.8f + 2.0f * sounds.size() / 10.0f)
										/ sounds.size())));
						}
					}

					int len = lSamplingRate / 10;
					byte[] dx = new byte[len * 2];
					// Low byte first: a sum of -2 (0xFFFE) gives dx[0] = 0xFE and dx[1] = 0xFF.
					for (int i = 0; i < sum.length; i++) {
						dx[i * 2 + 1] |= (sum[i] & 0xFF00) >> 8;
						dx[i * 2 + 0] |= (sum[i] & 0x00FF);
					}

					os.write(dx);
				} else {
					int len = lSamplingRate / 10;
					byte[] dx = new byte[len * 2];
					Arrays.fill(dx, (byte) 0);

					os.write(dx);
				}

				frame++;
			}

			// Closed here so ffmpeg reads the complete file; the finally closes it again on error
			// paths.
			os.close();

			if (cancelled)
				return null;

			final String[] cmd;

			// Every command reads the raw audio as mono signed 16-bit little-endian at
			// samplingRate. The audio-only one encodes MP3 at 44.1 kHz. The others also read the
			// JPEG sequence at 10 fps; the MMS one produces H.263 video with AMR-NB audio at 8
			// kHz, scaled to the fitted size and padded with black to the design size.
			if (audioOnlyFinal) {
				cmd = new String[] {
						"ffmpeg",
						"-f",
						"s16le",
						"-ar",
						(new Integer(TalkingFriendsApplication.samplingRate)
								.toString()),
						"-ac",
						"1",
						"-i",
						arFile.getAbsolutePath(),
						"-ar",
						"44100",
						"-acodec", "libmp3lame",
						"-y", file.getAbsolutePath() };
			} else {
				if (!isMMS) {
					cmd = new String[] {
							"ffmpeg",
							"-f",
							"s16le",
							"-ar",
							(new Integer(TalkingFriendsApplication.samplingRate)
									.toString()),
							"-ac",
							"1",
							"-i",
							arFile.getAbsolutePath(),
							"-f",
							"image2",
							"-r",
							"10",
							"-i",
							tempDir.getAbsolutePath() + "/%04d.jpg",
							"-vcodec",
							"mpeg4",
							"-acodec",
							"aac",
							"-ab",
							"64k",
							"-r",
							"10",
							"-s",
							TalkingFriendsApplication.resolutionString,
							"-aspect",
							String.format(Locale.US, "%d:%d",
									TalkingFriendsApplication.screenWidth, TalkingFriendsApplication.screenHeight),
							"-ar", "16000", "-strict", "experimental", "-y",
							file.getAbsolutePath() };
				} else {
					cmd = new String[] {
							"ffmpeg",
							"-f",
							"s16le",
							"-ar",
							(new Integer(TalkingFriendsApplication.samplingRate)
									.toString()),
							"-ac",
							"1",
							"-i",
							arFile.getAbsolutePath(),
							"-f",
							"image2",
							"-r",
							"10",
							"-i",
							tempDir.getAbsolutePath() + "/%04d.jpg",
							"-acodec",
							"libopencore_amrnb",
							"-ab",
							"4.75k",
							"-b",
							"22k",
							"-vcodec",
							"h263",
							"-ac",
							"1",
							"-ar",
							"8000",
							"-r",
							"10",
							"-s",
							String.format(Locale.US, "%d:%d",
									MainProxy.MMSParams.fittedWidth, MainProxy.MMSParams.fittedHeight),
							"-vf",
							String.format(Locale.US, "pad=%d:%d:%d:%d:black", MainProxy.MMSParams.designWidth,
									MainProxy.MMSParams.designHeight, MainProxy.MMSParams.offsetXPx,
									MainProxy.MMSParams.offsetYPx), "-y", file.getAbsolutePath() };
				}
			}

			// done is volatile because this thread sets it while the progress poller reads it.
			final class RenderState {
				public int frameCount;
				public volatile boolean done;
			}

			RenderState state = new RenderState();
			state.frameCount = numFrames;

			{
				// Polls ffmpeg's frame number every 200 ms and maps it to 50-100, e.g. frame 30 of
				// 60 reports 75.0. A number lower than the last one sent is skipped.
				Thread progress = new Thread() {
					@Override
					public final void run() {
						int lastFrameUpdate = 0;

						while (!state.done) {
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
							}

							int i = JFFMPEG.getFrameNumber();

							if (i < lastFrameUpdate)
								continue;

							double progress = 50.0 * i / state.frameCount;
							progress += 50.0;

							handler.sendMessage(handler.obtainMessage(
									AviCreatorListener.MSG_PROGRESS, progress));
							lastFrameUpdate = i;
						}
					}
				};
				progress.start();
			}

			try {
				JFFMPEG.runFfmpeg(cmd.length, cmd);
			} finally {
				// Set in the finally so the poller also stops when ffmpeg throws.
				state.done = true;
			}

			// A cancelled run deletes the partial output and returns null.
			if (cancelled) {
				if (file.exists())
					file.delete();
				return null;
			}
		} finally {
			os.close();
			/* Clean cache. */
			if (tempRawDir.exists()) {
				if (tempRawDir.isDirectory()) {
					for (File f : tempRawDir.listFiles()) {
						f.delete();
					}
				}
				tempRawDir.delete();
			}
		}

		// Ten frames make one second; the padded count is a multiple of ten, so 70 frames give
		// exactly 7.
		int duration = Math.round(1.0f * numFrames / 10.0f);

		return new AviData(file.getAbsolutePath(), duration, file.length());
	}

	/**
	 * Defaults isMMS to false.
	 */
	public static void renderAvi(boolean forSend, AviCreatorListener listener) {
		renderAvi(forSend, listener, false);
	}

	/**
	 * Defaults forMp3 to false.
	 */
	public static void renderAvi(boolean forSend, AviCreatorListener listener,
			boolean isMMS) {
		 renderAvi(forSend, listener, isMMS, false);
	}

	/**
	 * Clears cancelled and starts a Progress thread that reports the recorder's own conversion
	 * state; this overload does not call createAviFile.
	 */
	public static void renderAvi(boolean forSend, AviCreatorListener listener,
			boolean isMMS, boolean forMp3) {

		cancelled = false;

		Progress progress = new Progress(listener);
		progress.start();
	}

	public static void renderAvi1(final boolean forSend,
			final AviCreatorListener listener, final boolean isMMS,
			final boolean forMp3) {

		// While a render thread holds the lock, this call blocks until that render finishes. The
		// new render thread's own lock waits until this method unlocks at its end.
		renderLock.lock();
		try {
			cancelled = false;
			AviCreator.listener = listener;

			// The Handler binds to the calling thread's Looper, so callbacks run there. Messages
			// are dropped once cancelled is set, so the onQuit already called by quitConverting is
			// not repeated.
			handler = new Handler() {
				public final void handleMessage(Message msg) {
					if (cancelled)
						return;

					switch (msg.what) {
					case AviCreatorListener.MSG_PROGRESS_INIT:
						listener
								.onProgressInit(((Integer) msg.obj).intValue());
						break;
					case AviCreatorListener.MSG_PROGRESS:
						listener.onProgressUpdate((Double) msg.obj);
						break;
					case AviCreatorListener.MSG_DONE:
						listener.onComplete((AviData) msg.obj);
						break;
					case AviCreatorListener.MSG_ERROR:
						listener.onError((Throwable) msg.obj);
						break;
					case AviCreatorListener.MSG_QUIT:
						listener.onQuit();
						break;
					}
				}
			};

			Thread thread = new Thread() {
				public final void run() {
					renderLock.lock();
					try {

						TalkingFriendsApplication mainProxy = ((TalkingFriendsApplication) TalkingFriendsApplication
								.getMainActivity().getApplicationContext());

						// The first sound lists are the additions, the third go in as soundsRemove
						// and the second as soundsEnd.
						AviData aviFile = createAviFile(forSend, mainProxy,
								TalkingFriendsApplication.getBitmapProxies(),
								TalkingFriendsApplication.getSoundListsFirst(),
								handler, TalkingFriendsApplication
										.getSoundListsThird(),
								TalkingFriendsApplication
										.getBitmapProxyLists(),
								TalkingFriendsApplication.getEffects(),
								isMMS, TalkingFriendsApplication.getSoundListsSecond(), forMp3);

						// A cancel during the render becomes MSG_QUIT, which the handler then
						// drops because cancelled is set.
						if (cancelled) {
							handler
									.sendMessage(handler
											.obtainMessage(AviCreatorListener.MSG_QUIT));
						} else {
							handler
									.sendMessage(handler.obtainMessage(
											AviCreatorListener.MSG_DONE,
											aviFile));
						}
					} catch (Exception ex) {
						handler.sendMessage(handler.obtainMessage(
								AviCreatorListener.MSG_ERROR, ex));
					} finally {
						renderLock.unlock();
					}
				}
			};
			thread.start();
		} finally {
			renderLock.unlock();
		}
	}

	/**
	 * Runs on the caller's thread: it sets the flag once and calls onQuit directly. Renders stop
	 * at their next check of cancelled.
	 */
	public static void quitConverting() {
		if (!cancelled) {
			cancelled = true;
			if (listener != null)
				listener.onQuit();
		}
	}

	/**
	 * Polls the engine recorder every 100 ms while it is converting and relays ffmpeg's frame
	 * number as a 0-100 percentage.
	 */
	private static class Progress extends Thread {
		int frameCount;
		Handler handler;

		/**
		 * The Handler is created on the thread that calls renderAvi, so messages are delivered
		 * there. MSG_DONE takes its result from the recorder, not from the message.
		 */
		Progress(final AviCreatorListener listener) {
			AviCreator.listener = listener;

			handler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case AviCreatorListener.MSG_PROGRESS_INIT:
						listener
								.onProgressInit(((Integer) msg.obj).intValue());
						break;
					case AviCreatorListener.MSG_PROGRESS:
						listener.onProgressUpdate((Double) msg.obj);
						break;
					case AviCreatorListener.MSG_DONE:
						listener.onComplete(Engine.getInstance().recorder
								.getAviData());
						break;
					case AviCreatorListener.MSG_ERROR:
						listener.onError((Throwable) msg.obj);
						break;
					case AviCreatorListener.MSG_QUIT:
						listener.onQuit();
						break;
					}

				}
			};
		}

		public void run() {
			frameCount = Engine.getInstance().recorder.frameCount;
			handler.sendMessage(handler.obtainMessage(
					AviCreatorListener.MSG_PROGRESS_INIT, frameCount));
			double last = 0;
			while (true) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
				}
				if (!Engine.getInstance().recorder.converting) {
					if (cancelled) {
						handler.sendMessage(handler
								.obtainMessage(AviCreatorListener.MSG_QUIT,
										null));
					} else {
						handler.sendMessage(handler.obtainMessage(
								AviCreatorListener.MSG_DONE, null));
					}
					return;
				}

				frameCount = Engine.getInstance().recorder.frameCount;

				// Frame 20 of 80 gives 25.0; values are capped at 100 and only increases are sent.
				double progress = JFFMPEG.getFrameNumber() * 100.0 / frameCount;
				if (progress >= 100.0)
					progress = 100.0;

				if (progress <= last)
					continue;

				handler.sendMessage(handler.obtainMessage(
						AviCreatorListener.MSG_PROGRESS, progress));
				last = progress;
			}
		}
	}
}
