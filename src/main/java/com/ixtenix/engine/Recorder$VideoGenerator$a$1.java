package com.ixtenix.engine;

import android.util.Log;

import com.ixtenix.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes bytes to file in the background; pending.entries maps the path to the bytes until the
 * write ends, even on failure.
 */
class Recorder$VideoGenerator$a$1 extends Thread {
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
			String tag = Recorder.TAG;
			Log.e(tag, "Could not write " + file, e);
		} finally {
			synchronized (this) {
				pending.entries.remove(file.toString());
			}
		}
	}
}
