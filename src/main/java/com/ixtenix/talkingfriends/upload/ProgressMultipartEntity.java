/*
 * A multipart request entity that counts each byte written to the request stream, turns the count
 * into a percentage of the content length and reports changes to a callback. cancelUpload sets a
 * volatile flag; the next byte write then calls onCancel and throws ProgressCanceledException,
 * which aborts the write.
 */
package com.ixtenix.talkingfriends.upload;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.springframework.util.Assert;

public class ProgressMultipartEntity extends MultipartEntity {

	private final UploadProgressCallback callback;

	/**
	 * Volatile because cancelUpload sets it from another thread while write reads it.
	 */
	private volatile boolean cancelled;

	public ProgressMultipartEntity(UploadProgressCallback callback) {
		Assert.notNull(callback, "Callback must not be null");
		this.callback = callback;
	}

	public ProgressMultipartEntity(HttpMultipartMode mode, UploadProgressCallback callback) {
		super(mode);
		Assert.notNull(callback, "Callback must not be null");
		this.callback = callback;
	}

	public ProgressMultipartEntity(HttpMultipartMode mode, String boundary, Charset charset,
			UploadProgressCallback callback) {
		super(mode, boundary, charset);
		Assert.notNull(callback, "Callback must not be null");
		this.callback = callback;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		// Each writeTo wraps the stream anew, so the count restarts and onStart fires again if the
		// entity is written twice.
		super.writeTo(new ProgressOutputStream(out));
	}

	public void cancelUpload() {
		cancelled = true;
	}

	// ================================================================================
	// Progress output stream
	// ================================================================================

	private class ProgressOutputStream extends FilterOutputStream {

		private long bytesWritten = 0;
		private int lastProgress = 0;

		public ProgressOutputStream(OutputStream out) {
			super(out);
			// onStart fires as soon as the stream is wrapped, before any byte is written.
			callback.onStart();
		}

		/**
		 * FilterOutputStream sends array writes through this method one byte at a time, so every
		 * byte is counted and checked for a cancel.
		 */
		@Override
		public void write(int oneByte) throws IOException {
			if (cancelled) {
				callback.onCancel();
				throw new ProgressCanceledException();
			}

			// Report write failures to the callback before rethrowing.
			try {
				super.write(oneByte);
			} catch (IOException e) {
				callback.onError(e);
				throw e;
			}

			bytesWritten++;

			// Example: with a content length of 1000, byte 250 gives 25 and byte 1000 gives 100.
			int progress = (int) (100.0 * bytesWritten / getContentLength());
			if (lastProgress != progress) {
				// The final percentage calls onFinish in place of a progress call, so 100 is never
				// sent as progress.
				if (progress >= 100) {
					callback.onFinish(null);
				} else {
					callback.onProgressChange(progress);
				}
				lastProgress = progress;
			}
		}

	}

	/**
	 * An IOException subtype, so it passes through the stream APIs; callers catch it ahead of
	 * general exceptions to tell a cancel apart from a failure.
	 */
	public static class ProgressCanceledException extends IOException {

	}

}
