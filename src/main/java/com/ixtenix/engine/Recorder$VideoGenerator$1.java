package com.ixtenix.engine;

import com.ixtenix.ffmpeg.JFFMPEG;
import com.ixtenix.util.SyncCmd;

/**
 * Runs one ffmpeg conversion; the recorder's running flag stays true only while
 * JFFMPEG.runFfmpeg executes.
 */
class Recorder$VideoGenerator$1 extends SyncCmd.SyncCmdRunnable {
	final Recorder.VideoGenerator generator;
	final String[] ss;
	Recorder$VideoGenerator$1(Recorder.VideoGenerator videogenerator, String as[]) {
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
