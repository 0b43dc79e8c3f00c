/*
 * Uploads the configured file as a multipart HTTP POST on a new background thread and posts every
 * callback through the Handler, so listeners run on that handler's thread. The body is a
 * ProgressMultipartEntity whose byte-level progress is thinned by a modulus before it is
 * forwarded; extra string parameters precede the file part. The volatile canceled flag is checked
 * before any work, after the request is built, after the response arrives and at the end, and
 * cancelUpload also stops the entity and interrupts the thread.
 */
package com.ixtenix.talkingfriends.upload;

import android.os.Handler;

import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.springframework.util.Assert;

public class HttpFileUploader extends AbstractFileUploader {

	private static final String TAG = HttpFileUploader.class.getName();

	/**
	 * The no-argument constructor builds a Handler for the calling thread's Looper, so it must be
	 * called on a thread that has one.
	 */
	private final Handler handler;
	private Thread uploadThread;
	/**
	 * Volatile because cancelUpload writes it on the caller's thread while the upload thread reads
	 * it. It is never reset, so after a cancel, later upload calls on this instance post onCancel
	 * at once.
	 */
	private volatile boolean canceled;
	/**
	 * Assigned on the upload thread; if cancelUpload runs before this is set, the canceled checks
	 * alone stop the upload.
	 */
	private ProgressMultipartEntity entity;
	private int responseCode;
	private String responseMessage;
	private String responseBody;

	// Configuration
	Map<String, String> additionalParameters;
	String charsetName = "UTF-8";
	String filePartKey = "uploadedFile";
	String fileType = "application/octet-stream";
	/**
	 * Only progress values divisible by this are forwarded; with 2, percentages 1, 3 and 5 are
	 * dropped and 2 and 4 are passed on.
	 */
	int progressChangeUpdateModulus = 2;

	public HttpFileUploader(Handler handler) {
		Assert.notNull(handler, "handler must not be null");
		this.handler = handler;
	}

	public HttpFileUploader() {
		this(new Handler());
	}

	@Override
	public void upload(final UploadProgressCallback progressCallback) {
		// These checks throw IllegalArgumentException on the caller's thread, before any thread
		// starts.
		Assert.notNull(progressCallback, "progressCallback must not be null");
		Assert.notNull(serverUrl, "serverUrl must not be null");
		Assert.notNull(file, "file must not be null");

		Runnable uploadRunnable = new Runnable() {

			@Override
			public void run() {
				if (canceled) {
					// Do not do any work.

					handler.post(new Runnable() {
						@Override
						public void run() {
							progressCallback.onCancel();
						}
					});
				} else {

					handler.post(new Runnable() {
						@Override
						public void run() {
							progressCallback.onStart();
						}
					});

					final HttpClient client = new DefaultHttpClient();
					try {
						// A random boundary from the bits of a random double, written in hex; the
						// same string goes into the header and the entity so the parts can be
						// split.
						String mimeBoundary = Long.toHexString(Double.doubleToLongBits(Math.random()));
						Charset charset = Charset.forName(charsetName);

						HttpPost httpPost = new HttpPost(serverUrl);
						httpPost.addHeader("Content-Type", "multipart/form-data; boundary=" + mimeBoundary);

						// Entity callbacks run on the upload thread, and only progress is relayed
						// through the handler, because this runnable reports start, finish, error
						// and cancel itself.
						UploadProgressCallback wrappedCallback = new UploadProgressCallback() {

							@Override
							public void onStart() {
							}

							@Override
							public void onProgressChange(final int progress) {
								// A value of 0 would pass this test, but the entity never reports
								// 0 because its last value starts at 0.
								if (progress % progressChangeUpdateModulus == 0) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											progressCallback.onProgressChange(progress);
										}
									});
								}
							}

							@Override
							public void onError(final Exception e) {
							}

							@Override
							public void onFinish(Void result) {
							}

							@Override
							public void onCancel() {
							}
						};

						entity = new ProgressMultipartEntity(HttpMultipartMode.STRICT, mimeBoundary, charset,
								wrappedCallback);

						// Parameters are added in the map's iteration order, before the file part.
						if (additionalParameters != null) {
							for (Map.Entry<String, String> entry : additionalParameters.entrySet()) {
								entity.addPart(entry.getKey(), new StringBody(entry.getValue(), charset));
							}
						}

						// fileType becomes the part's MIME type, and filePartKey names the form
						// field.
						FileBody fileBody = new FileBody(file, fileType);
						entity.addPart(filePartKey, fileBody);

						httpPost.setEntity(entity);

						// Catches a cancel that arrived while the request was being built, before
						// anything is sent.
						if (canceled) {
							// Do not do any more work.

							handler.post(new Runnable() {
								@Override
								public void run() {
									progressCallback.onCancel();
								}
							});

							return;
						}

						// Blocks while the entity streams the file; a cancel during streaming
						// makes the entity throw ProgressCanceledException, which the first catch
						// below handles.
						HttpResponse response = client.execute(httpPost);
						StatusLine status = response.getStatusLine();
						// Kept in fields because the error runnable reads them later on the
						// handler thread.
						responseCode = status.getStatusCode();
						responseMessage = status.getReasonPhrase();

						// Checked again because cancelUpload may have been called while the
						// request was finishing.
						if (canceled) {
							// Do not do any more work.

							handler.post(new Runnable() {
								@Override
								public void run() {
									progressCallback.onCancel();
								}
							});

							return;
						}

						// Any status outside 200 to 299 counts as an error; the body is consumed
						// before the client shuts down.
						if (responseCode < 200 || responseCode >= 300) {
							HttpEntity errorEntity = response.getEntity();
							if (errorEntity != null) {
								errorEntity.consumeContent();
							}
							handler.post(new Runnable() {
								@Override
								public void run() {
									progressCallback.onError(new Exception("Server returned bad response code " + responseCode + " after upload with message: '" + responseMessage + "'"));
								}
							});

							return;
						} else {
							HttpEntity httpEntity = response.getEntity();
							if (httpEntity != null) {
								// The body is read in full and stored; onFinish still receives
								// null.
								responseBody = EntityUtils.toString(httpEntity);
							}
						}

					} catch (ProgressMultipartEntity.ProgressCanceledException e) {
						// Do nothing; the cancel check below calls onCancel().
					} catch (final Exception e) {
						// Even after cancelUpload, an exception other than the cancel exception is
						// reported as an error and skips the final cancel check.
						handler.post(new Runnable() {
							@Override
							public void run() {
								progressCallback.onError(e);
							}
						});

						return;
					} finally {
						// Runs on every path, including the early returns, so each upload's client
						// shuts down its connection manager.
						client.getConnectionManager().shutdown();
					}

					// Reached on success or after a cancel exception; the flag picks onCancel or
					// onFinish.
					if (canceled) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								progressCallback.onCancel();
							}
						});
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								progressCallback.onFinish(null);
							}
						});
					}
				}
			}
		};

		// Each call starts a new thread, and a later call replaces uploadThread, so cancelUpload
		// interrupts only the most recent thread.
		uploadThread = new Thread(uploadRunnable, getClass().getSimpleName());
		uploadThread.start();
	}

	@Override
	public void cancelUpload() {
		// Repeated calls do nothing after the first.
		if (!canceled) {
			canceled = true;

			if (entity != null) {
				// Makes the entity throw on its next byte write, which ends client.execute.
				entity.cancelUpload();
			}

			if (uploadThread != null) {
				// Also interrupts the upload thread in case it is blocked outside the entity's
				// writes.
				uploadThread.interrupt();
			}
		}
	}

	/**
	 * A null map adds no extra parts; the map is read when the upload thread builds the request.
	 */
	public void setAdditionalParameters(Map<String, String> additionalParameters) {
		this.additionalParameters = additionalParameters;
	}

	public void setFilePartKey(String filePartKey) {
		Assert.notNull(filePartKey, "filePartKey must not be null");
		this.filePartKey = filePartKey;
	}

	/**
	 * An unknown or null name is not rejected here; Charset.forName then throws on the upload
	 * thread, and that failure reaches onError.
	 */
	public void setCharsetName(String charsetName) {
		this.charsetName = charsetName;
	}

	public void setProgressChangeUpdateModulus(int progressChangeUpdateModulus) {
		// Zero is rejected because the modulus test would divide by it.
		Assert.isTrue(progressChangeUpdateModulus > 0, "progressChangeUpdateModulus must be > 0");
		this.progressChangeUpdateModulus = progressChangeUpdateModulus;
	}

	public void setFileType(String fileType) {
		Assert.notNull(fileType, "fileType must not be null");
		this.fileType = fileType;
	}

}
