/*
 * Hands the recorded file to Messenger as an MP4 through ActivityShareHelper. Cancelling goes
 * through the same helper.
 */
package com.ixtenix.tomformessenger.sharing.shareto;

import android.net.Uri;

import com.facebook.messenger.sdk.ShareToMessengerParams;
import com.ixtenix.talkingfriends.task.TaskFeedback;
import com.ixtenix.tomformessenger.sharing.ActivityShareHelper;

/**
 * Sends the video to Messenger; the result of the Messenger activity ends the share.
 */
public class DefaultShareToFlow extends AbstractShareToFlow {

	private static final int REQUEST_CODE = 1;

	private ActivityShareHelper helper;

	@Override
	public void share(TaskFeedback<Void> feedback) {
		super.share(feedback);
		// A new helper is made for each share, and cancelShare cancels the most recent one.
		helper = new ActivityShareHelper(eventBus, activity);
		// REQUEST_CODE lets the helper match the Messenger activity's result.
		helper.share(feedback, new ShareToMessengerParams(Uri.fromFile(videoFile), "video/mp4"), REQUEST_CODE);
	}

	@Override
	public void cancelShare() {
		super.cancelShare();
		helper.cancel();
	}
}
