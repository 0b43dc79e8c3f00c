/*
 * Stand-in for the Facebook SDK 3.x (sign-in service, not rebuilt): a graph API request. Without
 * a session nothing is sent; the callback hears an error on the UI thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private final Bundle parameters = new Bundle();
	private final Callback callback;

	private Request(Callback callback) {
		this.callback = callback;
	}

	public static Request newUploadPhotoRequest(Session session, File file, Callback callback) {
		return new Request(callback);
	}

	public static Request newUploadVideoRequest(Session session, File file, Callback callback)
			throws FileNotFoundException {
		if (!file.exists()) {
			throw new FileNotFoundException(file.getPath());
		}
		return new Request(callback);
	}

	public Bundle getParameters() {
		return parameters;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onCompleted(new Response(null, new FacebookException("No open session")));
				}
			}
		});
	}
}
