/*
 * Imitates an upload by copying the file on a background thread to a sibling with a "Copy-"
 * prefix. It copies at most 4096 bytes per chunk and pauses 100 ms after each, so callers can
 * exercise progress, cancel and finish handling without a server. Every callback is posted to the
 * Handler: start, then progress updates, then one of cancel, error or finish.
 */
package com.ixtenix.talkingfriends.upload;

import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SimulatedFileUploader extends AbstractFileUploader {

	private static final String TAG = SimulatedFileUploader.class.getName();

	private final Handler handler;
	private Thread uploadThread;
	private boolean cancelled;

	public SimulatedFileUploader() {
		this(new Handler());
	}

	public SimulatedFileUploader(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void upload(final UploadProgressCallback callback) {

		// file must be set before upload, because only the background thread reads it.
		Runnable uploadRunnable = new Runnable() {

			@Override
			public void run() {
				if (cancelled) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onCancel();
						}
					});
				} else {

					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onStart();
						}
					});

					// Placed in the same directory; FileOutputStream overwrites an existing copy.
					File copy = new File(file.getParentFile(), "Copy-" + file.getName());

					try {
						FileInputStream input = new FileInputStream(file);
						FileOutputStream output;
						// If the output cannot be opened, the input is closed before rethrowing.
						try {
							output = new FileOutputStream(copy);
						} catch (IOException e) {
							input.close();
							throw e;
						}

						try {
							// available() supplies the total; for an empty file the loop exits at
							// once and onFinish is posted with no progress, which avoids dividing
							// by zero.
							int total = input.available();
							int copied = 0;
							byte[] buffer = null;

							while (true) {
								int available = input.available();
								if (available == 0) {
									break;
								}

								// Example: a 10000-byte file copies 4096, 4096 and then 1808 bytes
								// and posts progress 40, 81 and 100 before onFinish.
								int toCopy = Math.min(available, 4096);

								// The buffer is sized by the first chunk; later chunks fit because
								// the remaining byte count only shrinks.
								if (buffer == null) {
									buffer = new byte[toCopy];
								}

								// read may return fewer bytes than requested; the actual count is
								// what gets written and added to copied.
								toCopy = input.read(buffer, 0, toCopy);
								output.write(buffer, 0, toCopy);

								// Checked after each chunk, so a cancel leaves a partial copy on
								// disk; the finally block still closes both streams.
								if (cancelled) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											callback.onCancel();
										}
									});

									return;
								}

								copied += toCopy;
								final int progress = (int) (100.0 * copied / total);

								handler.post(new Runnable() {
									@Override
									public void run() {
										callback.onProgressChange(progress);
									}
								});

								// An interrupt from cancelUpload only cuts the pause short; the
								// loop stops at the next cancelled check.
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									// Ignore.
								}
							}

							output.flush();
						} finally {
							input.close();
							output.close();
						}
					} catch (final IOException e) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onError(e);
							}
						});

						return;
					}

					// A cancel after the last chunk still posts onCancel, even though the copy is
					// complete.
					if (cancelled) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onCancel();
							}
						});
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onFinish(null);
							}
						});
					}
				}
			}
		};

		uploadThread = new Thread(uploadRunnable, getClass().getSimpleName());
		uploadThread.start();
	}

	@Override
	public void cancelUpload() {
		// Never reset, so later upload calls on this instance post onCancel at once.
		cancelled = true;
		if (uploadThread != null) {
			uploadThread.interrupt();
		}
	}

}
