package com.ixtenix.talkingfriends.task;

/**
 * Reports the course of a background task: it starts, then ends in exactly one of finish,
 * cancel or error.
 */
public interface TaskFeedback<T> {

	void onStart();

	void onFinish(T result);

	void onCancel();

	void onError(Exception e);
}
