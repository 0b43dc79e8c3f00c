package com.ixtenix.talkingfriends.task;

/**
 * Task feedback that also reports progress, in percent.
 */
public interface ProgressTaskFeedback<T> extends TaskFeedback<T> {

	void onProgressChange(int progress);
}
