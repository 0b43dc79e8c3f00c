package com.ixtenix.tomformessenger.sharing.shareto;

import com.ixtenix.talkingfriends.task.TaskFeedback;

/**
 * Shares to no app: it ends as cancelled at once, so the sharing menu plays the fresh recording.
 */
public class PlaybackShareToFlow extends AbstractShareToFlow {

	@Override
	public void share(TaskFeedback<Void> feedback) {
		super.share(feedback);
		feedback.onCancel();
	}

	@Override
	public String getPackageName() {
		return activity.getPackageName();
	}

	@Override
	public String getLabel() {
		return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
	}
}
