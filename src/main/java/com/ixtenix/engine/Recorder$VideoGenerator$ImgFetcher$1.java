package com.ixtenix.engine;

import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.util.SyncCmd;

import java.io.File;
import java.util.Locale;

/**
 * Low-priority thread that waits for the recorder files, builds the ffmpeg argument list, then
 * waits for ffmpegHandler and runs the conversion through SyncCmd.
 */
class Recorder$VideoGenerator$ImgFetcher$1 extends Thread {
	final Recorder.VideoGenerator.ImgFetcher fetcher;
	Recorder$VideoGenerator$ImgFetcher$1(Recorder.VideoGenerator.ImgFetcher imgfetcher) {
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
					new Recorder$VideoGenerator$1(
							fetcher.generator, as));
		}
	}
}
