package com.ixtenix.engine;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.ixtenix.engine.animation.BitmapProxy;
import com.ixtenix.engine.animation.Effect;
import com.ixtenix.engine.sound.Sound;
import com.ixtenix.ffmpeg.JFFMPEG;
import com.ixtenix.gamelogic.StateManager;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.util.SyncCmd;
import com.ixtenix.util.Util;
import com.ixtenix.video.avi.AviData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Records a video message. startRecording hands the recorder to the main activity's onRecStart,
 * whose animations fill the frame arrays (backgroundFrames, auxFrames, frameSounds) and pass each
 * frame to the encoder, which composes it and gives it to ffmpeg. The take ends in two steps:
 * the user's stop only ends the voice (endTime), and the talk animation stops the recorder again
 * once it has shown all of it; then the activity's recorderHasStopped appends the end clip, the
 * sounds are mixed and ffmpeg writes the video.
 */
public class Recorder {
	static final String TAG = Recorder.class.getName();

	/** The composed frame and its RGB565 pixels; frames are composed one at a time. */
	static Bitmap frameBitmap;
	static byte[] frameBuffer;

	/** From the start of a take until its video is written or the take is dropped. */
	public volatile boolean recording;
	/** From the end of a take (or a new render) until ffmpeg is done. */
	public volatile boolean processing;
	public volatile boolean converting;

	/** Frames given to the encoder: the highest index plus one. */
	public int frameCount;
	public int maxFrames;
	public int currentFrame;
	public int endFrame;
	/** The voice runs from startTime to endTime (ms); until the user stops, endTime is the limit. */
	public long startTime;
	public long endTime;

	public List<Sound>[] frameSounds;
	public BitmapProxy[] backgroundFrames;
	public List<BitmapProxy>[] auxFrames;
	public List<Sound>[] loopingSounds;
	public List<VolumeData>[] volumes;
	public int[] audioSamples;
	/** The engine's microphone, which the voice comes from. */
	public AudioRecord audioRecord;
	public final RecordingListener recordingListener = new RecordingListener();
	public final VideoGenerator videoProcessor;
	public final VideoGenerator.ImgFetcher encoder;

	final Lock fileLock = new ReentrantLock();
	final Condition fileReady = fileLock.newCondition();
	volatile boolean filesReady;
	final Lock sinkLock = new ReentrantLock();
	final Condition sinkReady = sinkLock.newCondition();
	volatile Handler ffmpegHandler;
	volatile File outputFile;
	volatile ComposeImageCallback composeListener;

	private final int timeoutMs;
	private boolean capturing;
	private boolean recorderEnabled = true;
	private boolean auxRecordingEnabled = true;
	private HandlerThread ffmpegThread;
	private AudioTrack playback;

	public interface ComposeImageCallback {
		/** frameIndex is the composed frame's index; bitmap is reused for the next frame. */
		void onImageComposed(int frameIndex, Bitmap bitmap);
	}

	public static class CantRecordException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/** A sound's volume from a frame on. */
	public static class VolumeData {
		final Sound sound;
		final float volume;

		public VolumeData(Sound sound, float volume) {
			this.sound = sound;
			this.volume = volume;
		}

		public void setVolume() {
			sound.setVolume(volume);
		}
	}

	/**
	 * While enabled, shows the whole seconds left of a take on the record button (event -100
	 * with the number; any other text when the take's voice ends).
	 */
	public static class RecordingListener {
		public volatile boolean enabled;

		void onTimeLeft(final String seconds) {
			final MainProxy main = TalkingFriendsApplication.getMainActivity();
			if (enabled && main != null) {
				main.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						main.eventBus.fireEvent(-100, seconds);
					}
				});
			}
		}
	}

	/**
	 * @param timeoutMs the longest take; a conversion that runs longer is quit too
	 */
	public Recorder(int timeoutMs) {
		this.timeoutMs = timeoutMs;
		videoProcessor = new VideoGenerator(this);
		encoder = videoProcessor.new ImgFetcher();
	}

	/** On every engine start. */
	public void init() {
		if (ffmpegThread == null) {
			ffmpegThread = new HandlerThread("ffmpeg");
			ffmpegThread.setDaemon(true);
			ffmpegThread.start();
		}
		videoProcessor.watchConversions();
	}

	public void setComposeImageCallback(ComposeImageCallback callback) {
		composeListener = callback;
	}

	/**
	 * The engine's capture of the frames it draws; this recorder takes its frames from the
	 * activity's hooks instead.
	 */
	public void disableRecorder() {
		recorderEnabled = false;
	}

	public void disableAuxRecording() {
		auxRecordingEnabled = false;
	}

	public void enableAuxRecording() {
		auxRecordingEnabled = true;
	}

	/**
	 * Starts a take on the engine's microphone; the outputs of the last take are dropped.
	 */
	public synchronized void startRecording() throws CantRecordException {
		audioRecord = Engine.getInstance().audioRecord;
		if (audioRecord == null || recording || converting) {
			throw new CantRecordException();
		}
		MainProxy main = TalkingFriendsApplication.getMainActivity();
		for (File f : new File[] { TalkingFriendsApplication.getVideoFile(false),
				TalkingFriendsApplication.getVideoFile(true), TalkingFriendsApplication.getMovieFile(false),
				TalkingFriendsApplication.getMovieFile(true), TalkingFriendsApplication.getMp3File(),
				TalkingFriendsApplication.getJpgFile() }) {
			f.delete();
		}
		videoProcessor.cache.imageDir.mkdirs();
		videoProcessor.audioOnly = videoProcessor.blankBackgrounds = false;
		videoProcessor.exportMedia = true;
		outputFile = TalkingFriendsApplication.getVideoFile(false);

		// twice the voice's frames, as a slower voice takes longer, and the intro and end clips
		maxFrames = timeoutMs / 50 + 300;
		frameSounds = new List[maxFrames];
		backgroundFrames = new BitmapProxy[maxFrames];
		auxFrames = new List[maxFrames];
		frameCount = currentFrame = endFrame = 0;
		startTime = System.currentTimeMillis();
		endTime = startTime + timeoutMs;
		recording = capturing = true;
		JFFMPEG.setIsRunning(1);
		setFilesReady(true);
		startClock();
		main.onRecStart(this);
	}

	/**
	 * Without process the take is dropped. With it, the user's stop during the voice only ends
	 * the voice, and the talk animation stops the recorder again once it has shown all of it;
	 * that call, the limit, or a stop before any voice came appends the end clip through the
	 * activity and starts the conversion; converting is set before it returns.
	 */
	public synchronized void stopRecording(boolean unused, boolean process) {
		if (!recording || processing) {
			return;
		}
		long now = System.currentTimeMillis();
		boolean voiceEnds = capturing;
		boolean userStop = voiceEnds && process && now < endTime;
		capturing = false;
		endTime = Math.min(endTime, now);
		if (voiceEnds) {
			TalkingFriendsApplication.getMainActivity().onRecStop(this);
			if (userStop && currentFrame > 0) {
				return;
			}
			if (currentFrame == 0 && process) {
				// no voice came: the end clip follows the intro, and the take ends as a spoken one does
				currentFrame = endFrame - 1;
				Engine.getInstance().guiHandler.post(new Runnable() {
					public void run() {
						StateManager.getInstance().fireAction(-15);
					}
				});
			}
		}
		if (!process) {
			recording = false;
			setFilesReady(false);
			JFFMPEG.setIsRunning(0);
			return;
		}
		processing = true;
		setIsConvRunning(true);
		ffmpegHandler = null;
		new VideoGenerator.ConversionThread(encoder).start();
		TalkingFriendsApplication.getMainActivity().recorderHasStopped(this);
	}

	/** Quits the conversion; its output is dropped. */
	public void stopProcessing() {
		processing = false;
		JFFMPEG.quit();
	}

	synchronized void setIsConvRunning(boolean running) {
		if (running) {
			converting = true;
			return;
		}
		if (!processing && outputFile != null) {
			outputFile.delete();
		}
		processing = false;
		recording = false;
		converting = false;
	}

	/** The last output, or null when there is none. */
	public AviData getAviData() {
		File file = outputFile;
		if (file == null || !file.exists()) {
			return null;
		}
		return new AviData(file.getAbsolutePath(), Math.round(frameCount / 10f), file.length());
	}

	/** Plays the take's mixed sound. */
	public synchronized void playbackSound(Activity activity) {
		stopSoundPlayback();
		File audio = videoProcessor.cache.audioFile;
		byte[] pcm = videoProcessor.cache.entries.get(audio.toString());
		try {
			if (pcm == null) {
				pcm = new byte[(int) audio.length()];
				FileInputStream in = new FileInputStream(audio);
				try {
					for (int n = 0; n < pcm.length;) {
						n += Math.max(0, in.read(pcm, n, pcm.length - n));
					}
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			return;
		}
		if (pcm.length == 0) {
			return;
		}
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		playback = new AudioTrack(AudioManager.STREAM_MUSIC, TalkingFriendsApplication.getSampleRate(),
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, pcm.length, AudioTrack.MODE_STATIC);
		playback.write(pcm, 0, pcm.length);
		playback.play();
	}

	public synchronized void stopSoundPlayback() {
		if (playback != null) {
			playback.stop();
			playback.release();
			playback = null;
		}
	}

	private void setFilesReady(boolean ready) {
		fileLock.lock();
		try {
			filesReady = ready;
			fileReady.signalAll();
		} finally {
			fileLock.unlock();
		}
	}

	/** Tells the recording listener the seconds left while the voice runs. */
	private void startClock() {
		Thread clock = new Thread("RecorderClock") {
			@Override
			public void run() {
				long left;
				while (capturing && (left = endTime - System.currentTimeMillis()) > 0) {
					recordingListener.onTimeLeft(String.valueOf(left / 1000));
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						break;
					}
				}
				recordingListener.onTimeLeft("");
			}
		};
		clock.setDaemon(true);
		clock.start();
	}

	/**
	 * Turns the recorded frames and sounds into the output file through ffmpeg. The flags pick
	 * the output of a render: audioOnly an MP3, blankBackgrounds the small MMS video, exportMedia
	 * the file for sending (the video file) rather than the one for playing and uploading (the
	 * movie file).
	 */
	public static class VideoGenerator {
		final Recorder recorder;
		final TimeHolder timeHolder = new TimeHolder();
		public volatile boolean audioOnly;
		public volatile boolean blankBackgrounds;
		public volatile boolean exportMedia;
		final PendingFileCache cache = new PendingFileCache();
		final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		Effect effect;
		private Thread watchdog;

		/** When the running conversion started; its monitor tells the watchdog. */
		static class TimeHolder {
			long startedAt;
		}

		VideoGenerator(Recorder recorder) {
			this.recorder = recorder;
		}

		/**
		 * Whether the output that the flags ask for must still be made; if so its conversion is
		 * running when this returns.
		 */
		public boolean needsRendering() {
			synchronized (recorder) {
				if (recorder.converting) {
					return true;
				}
				File target = audioOnly ? TalkingFriendsApplication.getMp3File()
						: TalkingFriendsApplication.getVideoFile(blankBackgrounds);
				if (!audioOnly && !exportMedia) {
					target = TalkingFriendsApplication.getMovieFile(blankBackgrounds);
				}
				File other = audioOnly ? target
						: exportMedia ? TalkingFriendsApplication.getMovieFile(blankBackgrounds)
								: TalkingFriendsApplication.getVideoFile(blankBackgrounds);
				recorder.outputFile = target;
				try {
					if (!target.exists() && other.exists()) {
						Util.copyFile(other, target);
					}
				} catch (IOException e) {
					target.delete();
				}
				if (target.exists() || recorder.frameCount == 0) {
					return false;
				}
				recorder.processing = true;
				recorder.setIsConvRunning(true);
				new ConversionThread(recorder.encoder).start();
				return true;
			}
		}

		public void stopProcessing() {
			recorder.stopProcessing();
		}

		/** The recorded frame, w by h, fills the design frame; what sticks out is cut. */
		Matrix createMatrix(int w, int h) {
			MainProxy main = TalkingFriendsApplication.getMainActivity();
			float scale = Math.max(main.designWidth / w, main.designHeight / h);
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			matrix.postTranslate((main.designWidth - w * scale) / 2, (main.designHeight - h * scale) / 2);
			return matrix;
		}

		/** An add-on drawn for a frame w wide. */
		Matrix createAddOnMatrix(int w) {
			float scale = TalkingFriendsApplication.getMainActivity().designWidth / w;
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			return matrix;
		}

		/** Starts, once, the thread that quits a conversion that runs past the recorder's timeout. */
		synchronized void watchConversions() {
			if (watchdog != null) {
				return;
			}
			watchdog = new Thread("RecorderWatchdog") {
				@Override
				public void run() {
					synchronized (timeHolder) {
						try {
							while (true) {
								long left = timeHolder.startedAt + recorder.timeoutMs - System.currentTimeMillis();
								if (timeHolder.startedAt == 0) {
									timeHolder.wait();
								} else if (left > 0) {
									timeHolder.wait(left);
								} else {
									if (recorder.converting) {
										JFFMPEG.quit();
									}
									timeHolder.startedAt = 0;
								}
							}
						} catch (InterruptedException e) {
						}
					}
				}
			};
			watchdog.setDaemon(true);
			watchdog.start();
		}

		/** Mixes the frames' sounds into 16-bit mono PCM, samplingRate/10 samples a frame. */
		byte[] mixSounds() {
			Recorder r = recorder;
			int samples = TalkingFriendsApplication.samplingRate / 10;
			ByteBuffer out = ByteBuffer.allocate(r.frameCount * samples * 2).order(ByteOrder.LITTLE_ENDIAN);
			List<Sound> playing = new ArrayList<Sound>();
			for (int frame = 0; frame < r.frameCount; frame++) {
				if (frame < r.frameSounds.length && r.frameSounds[frame] != null) {
					for (Sound sound : r.frameSounds[frame]) {
						sound.resetSoundPosition();
						sound.resetFadeOut();
						sound.resetLooping();
						if (!playing.contains(sound)) {
							playing.add(sound);
						}
					}
				}
				float gain = (0.8f + 0.2f * playing.size()) / Math.max(1, playing.size());
				int[] sum = new int[samples];
				for (Iterator<Sound> it = playing.iterator(); it.hasNext();) {
					short[] chunk = it.next().readSamples();
					if (chunk == null) {
						it.remove();
						continue;
					}
					for (int i = 0; i < chunk.length && i < samples; i++) {
						sum[i] += chunk[i] * gain;
					}
				}
				for (int value : sum) {
					out.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value)));
				}
			}
			return out.array();
		}

		/** The frame of a take and what is drawn over it. */
		static class FrameData {
			final BitmapProxy frame;
			final List<BitmapProxy> addOns;
			final Effect effect;

			FrameData(BitmapProxy frame, List<BitmapProxy> addOns, Effect effect) {
				this.frame = frame;
				this.addOns = addOns != null ? addOns : Collections.<BitmapProxy> emptyList();
				this.effect = effect;
			}
		}

		/** Files being written; their bytes are kept here until the write ends. */
		static class PendingFileCache {
			final Map<String, byte[]> entries = new ConcurrentHashMap<String, byte[]>();
			final File imageDir = new File(TalkingFriendsApplication.getAssetsDirectory(), ".recording");
			final File audioFile = new File(imageDir, "audio.raw");
		}

		/** Writes a file in the background. */
		static class BackgroundWriter {
			static Thread write(PendingFileCache cache, File file, byte[] bytes) {
				WriteThread t = new WriteThread();
				t.file = file;
				t.bytes = bytes;
				t.pending = cache;
				t.start();
				return t;
			}

			/**
			 * Writes bytes to file in the background; pending.entries maps the path to the bytes until the
			 * write ends, even on failure.
			 */
			static class WriteThread extends Thread {
				File file;
				byte[] bytes;
				Recorder.VideoGenerator.PendingFileCache pending;


				@Override
				public void run() {
					synchronized (this) {
						pending.entries.put(file.toString(), bytes);
					}
					ByteArrayInputStream in = new ByteArrayInputStream(bytes);
					try {
						Util.copyFile(in, file);
					} catch (IOException e) {
						Log.e(Recorder.TAG, "Could not write " + file, e);
					} finally {
						synchronized (this) {
							pending.entries.remove(file.toString());
						}
					}
				}
			}
		}

		/**
		 * The encoder of a take: composes the frames it is given, one at a time and in order,
		 * and hands them to ffmpeg.
		 */
		public class ImgFetcher {
			final VideoGenerator generator = VideoGenerator.this;
			private final ExecutorService queue = Executors.newSingleThreadExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "RecorderEncoder");
					t.setDaemon(true);
					return t;
				}
			});

			/** Composes the frame now in the recorder's arrays at that index. */
			public void update(final int frame) {
				if (!recorder.filesReady || recorder.backgroundFrames[frame] == null) {
					return;
				}
				recorder.frameCount = Math.max(recorder.frameCount, frame + 1);
				final FrameData data = new FrameData(recorder.backgroundFrames[frame], recorder.auxFrames[frame], null);
				queue.execute(new Runnable() {
					@Override
					public void run() {
						Thread composer = new FrameComposer(ImgFetcher.this, data, frame);
						composer.start();
						try {
							composer.join();
						} catch (InterruptedException e) {
						}
					}
				});
			}

			/** No frames follow those given so far. */
			public void stop() {
				queue.execute(new Runnable() {
					@Override
					public void run() {
						JFFMPEG.setIsRunning(0);
					}
				});
			}

			/** Once the frames are composed, writes the take's sound and lets ffmpeg run. */
			public void flush() {
				queue.execute(new Runnable() {
					@Override
					public void run() {
						try {
							BackgroundWriter.write(cache, cache.audioFile, mixSounds()).join();
						} catch (InterruptedException e) {
						}
						recorder.sinkLock.lock();
						try {
							recorder.ffmpegHandler = new Handler(recorder.ffmpegThread.getLooper());
							recorder.sinkReady.signalAll();
						} finally {
							recorder.sinkLock.unlock();
						}
					}
				});
			}
		}

		/**
		 * Runs one ffmpeg conversion; the recorder's running flag stays true only while
		 * JFFMPEG.runFfmpeg executes.
		 */
		static class FfmpegRun extends SyncCmd.SyncCmdRunnable {
			final Recorder.VideoGenerator generator;
			final String[] ss;
			FfmpegRun(Recorder.VideoGenerator videogenerator, String as[]) {
				super();
				generator = videogenerator;
				ss = as;
			}

			@Override
			public void run() {
				signal();
				generator.recorder.setIsConvRunning(true);
				// Records the start time under timeHolder's monitor and wakes one thread waiting on it.
				synchronized (generator.timeHolder) {
					generator.timeHolder.startedAt = System.currentTimeMillis();
					generator.timeHolder.notify();
				}
				JFFMPEG.runFfmpeg(ss.length, ss);
				generator.recorder.setIsConvRunning(false);
			}
		}

		/**
		 * Low-priority thread that waits for the recorder files, builds the ffmpeg argument list, then
		 * waits for ffmpegHandler and runs the conversion through SyncCmd.
		 */
		static class ConversionThread extends Thread {
			final Recorder.VideoGenerator.ImgFetcher fetcher;
			ConversionThread(Recorder.VideoGenerator.ImgFetcher imgfetcher) {
				super();
				fetcher = imgfetcher;
			}

			@Override
			public void run() {
				setPriority(Thread.MIN_PRIORITY);
				{
					fetcher.generator.recorder.fileLock.lock();
					try {
						// Looping on filesReady handles spurious wakeups; an interrupt here abandons the
						// job before any arguments are built or ffmpeg runs.
						while (!fetcher.generator.recorder.filesReady) {
							try {
								fetcher.generator.recorder.fileReady.await();
							} catch (InterruptedException e) {
								return;
							}
						}
						;
					} finally {
						fetcher.generator.recorder.fileLock.unlock();
					}

					String as[];
					// The audio flag takes precedence over the MMS one: audio gives MP3, MMS gives h263 with
					// AMR-NB audio, and otherwise MPEG-4 is produced.
					if (fetcher.generator.audioOnly) {
						File outputFile = fetcher.generator.recorder.outputFile;
						as = (new String[] { "ffmpeg", "-y", "-analyzeduration", "0",
								"-f", "s16le", "-ar",
								(new Integer(TalkingFriendsApplication.getSampleRate()))
										.toString(), "-ac", "1", "-i",
								fetcher.generator.cache.audioFile.getAbsolutePath(),
								"-ar", "44100", "-acodec", "libmp3lame",
								(new StringBuilder()).append(outputFile).toString() });
					}
					else if (fetcher.generator.blankBackgrounds) {
						// Raw RGB565 frames are read as numbered files, for example img-0007 for frame 7,
						// at designWidth x designHeight truncated to int.
						File outputFile = fetcher.generator.recorder.outputFile;
						MainProxy mainProxy = TalkingFriendsApplication
								.getMainActivity();
						as = (new String[] {
								"ffmpeg",
								"-y",
								"-analyzeduration",
								"0",
								"-f",
								"image2",
								"-r",
								"10",
								"-vcodec",
								"rawvideo",
								"-pix_fmt",
								"rgb565",
								"-s",
								(new StringBuilder())
										.append((int) mainProxy.designWidth).append("x")
										.append((int) mainProxy.designHeight)
										.toString(),
								"-i",
								(new File(fetcher.generator.cache.imageDir,
										"img-%04d"))
										.getAbsolutePath(),
								"-analyzeduration", "0", "-f", "s16le", "-ar",
								(new Integer(TalkingFriendsApplication.getSampleRate()))
										.toString(), "-ac", "1", "-i",
								fetcher.generator.cache.audioFile.getAbsolutePath(),
								"-acodec", "libopencore_amrnb", "-ab", "4.75k", "-b",
								"22k", "-vcodec", "h263", "-ac", "1", "-ar", "8000",
								"-r", "10", "-s",
								String.format(
										Locale.US,
										"%d:%d",
										Integer.valueOf(MainProxy.MMSParams.fittedWidth),
										Integer.valueOf(MainProxy.MMSParams.fittedHeight)), 
										"-vf",
										String.format(
												Locale.US,
												"pad=%d:%d:%d:%d:black",
												Integer.valueOf(MainProxy.MMSParams.designWidth),
												Integer.valueOf(MainProxy.MMSParams.designHeight),
												Integer.valueOf(MainProxy.MMSParams.offsetXPx), 
												Integer.valueOf(MainProxy.MMSParams.offsetYPx)),
										
												(new StringBuilder())
												.append(outputFile).toString() });
					} 
					else {
						// Same raw image and PCM inputs as the video branch; only the encoder settings
						// differ.
						File outputFile = fetcher.generator.recorder.outputFile;
						MainProxy mainProxy = TalkingFriendsApplication
								.getMainActivity();
						TalkingFriendsApplication.getMainActivity();
						as = (new String[] {
								"ffmpeg",
								"-y",
								"-analyzeduration",
								"0",
								"-f",
								"image2",
								"-r",
								"10",
								"-vcodec",
								"rawvideo",
								"-pix_fmt",
								"rgb565",
								"-s",
								(new StringBuilder())
										.append((int) mainProxy.designWidth).append("x")
										.append((int) mainProxy.designHeight)
										.toString(),
								"-i",
								(new File(fetcher.generator.cache.imageDir,
										"img-%04d"))
										.getAbsolutePath(),
								"-analyzeduration",
								"0",
								"-f",
								"s16le",
								"-ar",
								(new Integer(TalkingFriendsApplication.getSampleRate()))
										.toString(),
								"-ac",
								"1",
								"-i",
								fetcher.generator.cache.audioFile
										.getAbsolutePath(),
								"-vcodec",
								"mpeg4",
								"-g",
								"1000",
								"-b:a",
								"64k",
								"-b:v",
								MainProxy.getAudioBitrate(),
								"-r",
								"10",
								"-s",
								TalkingFriendsApplication.resolutionString,
								"-aspect",
								String.format(Locale.US, "%d:%d",
										Integer.valueOf(TalkingFriendsApplication.screenWidth),
										Integer.valueOf(TalkingFriendsApplication.screenHeight)),
								"-ar",
								(new Integer(TalkingFriendsApplication
										.getSampleRate())).toString(), "-strict",
								"experimental",
								(new StringBuilder())
										.append(outputFile).toString() });
					}

					fetcher.generator.recorder.sinkLock.lock();
					try {
						// Unlike the files wait, interrupts are swallowed here, so this thread keeps
						// waiting until ffmpegHandler is set.
						while (fetcher.generator.recorder.ffmpegHandler == null) {
							try {
								fetcher.generator.recorder.sinkReady.await();
							} catch (InterruptedException _ex) {
							}
						}
						;
					} finally {
						fetcher.generator.recorder.sinkLock.unlock();
					}
					// ffmpegHandler is non-null here; the conversion runs under SyncCmd rather than on
					// this thread.
					SyncCmd.execute(fetcher.generator.recorder.ffmpegHandler,
							new FfmpegRun(
									fetcher.generator, as));
				}
			}
		}

		/**
		 * Composes one recorded frame onto the shared static frameBitmap and hands its raw pixels to
		 * JFFMPEG under frameIndex.
		 */
		static class FrameComposer extends Thread {
			final Recorder.VideoGenerator.ImgFetcher fetcher;
			final Recorder.VideoGenerator.FrameData frameData;
			final int frameIndex;
			FrameComposer(Recorder.VideoGenerator.ImgFetcher imgfetcher, Recorder.VideoGenerator.FrameData framedata, int i) {
				super();
				fetcher = imgfetcher;
				frameData = framedata;
				frameIndex = i;
			}

			@Override
			public void run() {
				// Nothing is composed or added unless the recorder files are ready.
				if (!fetcher.generator.recorder.filesReady)
					return;
				setPriority(Thread.MIN_PRIORITY);
				Recorder.VideoGenerator generator = fetcher.generator;
				try {
					MainProxy mainProxy = TalkingFriendsApplication.getMainActivity();
					Bitmap source = frameData.frame.bitmap;
					if (source == null) {
						source = frameData.frame.getBitmap(TalkingFriendsApplication.getContext(), false);
					}
					int width;
					// A zero width or height means the source bitmap's own size is used.
					if (frameData.frame.originX == 0) {
						width = source.getWidth();
					} else {
						width = frameData.frame.originX;
					}
					int height = frameData.frame.originY == 0 ? source.getHeight() : frameData.frame.originY;
					// Created at the design size only on first use; later frames reuse it, so size changes
					// are not picked up.
					if (Recorder.frameBitmap == null) {
						Recorder.frameBitmap = Bitmap.createBitmap((int) mainProxy.designWidth, (int) mainProxy.designHeight, Bitmap.Config.RGB_565);
					}
					// compose the frame and its add-ons onto the shared RGB565 bitmap
					Canvas canvas = new Canvas(Recorder.frameBitmap);
					canvas.drawBitmap(source, generator.createMatrix(width, height), generator.paint);
					if (frameData.addOns.size() != 0 && frameData.frame.showAddOns) {
						for (BitmapProxy addOn : frameData.addOns) {
							Bitmap loaded = addOn.bitmap;
							Bitmap addOnBitmap = loaded == null ? addOn.getBitmap(TalkingFriendsApplication.getContext(), false) : loaded;
							Matrix matrix = generator.createAddOnMatrix(addOn.originX == 0 ? width : addOn.originX);
							// Applied to the add-on, the frameOffset scale acts first, then scaleX, the
							// source shift, the add-on matrix, the frame shift, and scaleY last.
							matrix.preTranslate(addOn.sourceWidth, addOn.sourceHeight);
							matrix.postTranslate(addOn.frameWidth, addOn.frameHeight);
							matrix.preScale(addOn.scaleX, addOn.scaleX);
							matrix.postScale(addOn.scaleY, addOn.scaleY);
							if (addOn.frameOffset != 0) {
								// For example, originalHeight 480 over frameOffset 240 doubles the add-on;
								// zero skips the division.
								float scale = TalkingFriendsApplication.getMainActivity().originalHeight / addOn.frameOffset;
								matrix.preScale(scale, scale);
							}
							canvas.drawBitmap(addOnBitmap, matrix, generator.paint);
						}
					}
					// An effect is drawn only on this frame; generator.effect is cleared right after
					// drawing.
					if (frameData.effect != null) {
						generator.effect = frameData.effect;
						generator.effect.reset();
					}
					if (generator.effect != null) {
						generator.effect.nextEffectFrame();
						generator.effect.draw(canvas);
						generator.effect = null;
					}
					if (generator.recorder.composeListener != null) {
						generator.recorder.composeListener.onImageComposed(frameIndex, Recorder.frameBitmap);
					}
					Bitmap composed = Recorder.frameBitmap;
					if (Recorder.frameBuffer == null) {
						// RGB565 uses two bytes per pixel, so 320x480 needs 307200 bytes.
						Recorder.frameBuffer = new byte[composed.getWidth() * composed.getHeight() * 2];
					}
					ByteBuffer buffer = ByteBuffer.wrap(Recorder.frameBuffer);
					buffer.order(ByteOrder.nativeOrder());
					composed.copyPixelsToBuffer(buffer);
					JFFMPEG.addImage(frameIndex, Recorder.frameBuffer);
				} catch (IOException e) {
					// An IOException drops this frame; addImage is not called for it.
					String tag = Recorder.TAG;
					new StringBuilder().append(e);
				}
			}
		}
	}
}
