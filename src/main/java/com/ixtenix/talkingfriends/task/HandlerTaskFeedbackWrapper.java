package com.ixtenix.talkingfriends.task;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands each call on to the wrapped feedback on the UI thread, so a worker thread can report
 * to code that touches views.
 */
public class HandlerTaskFeedbackWrapper<T> implements TaskFeedback<T> {

	private final TaskFeedback<T> feedback;

	private final Handler handler = new Handler(Looper.getMainLooper());

	public HandlerTaskFeedbackWrapper(TaskFeedback<T> feedback) {
		this.feedback = feedback;
	}

	@Override
	public void onStart() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				feedback.onStart();
			}
		});
	}

	@Override
	public void onFinish(final T result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				feedback.onFinish(result);
			}
		});
	}

	@Override
	public void onCancel() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				feedback.onCancel();
			}
		});
	}

	@Override
	public void onError(final Exception e) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				feedback.onError(e);
			}
		});
	}
}
