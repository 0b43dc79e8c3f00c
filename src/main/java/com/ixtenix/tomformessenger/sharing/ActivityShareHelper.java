/*
 * Sends content to Messenger and turns the returned activity result into a call on a TaskFeedback.
 * share stores the feedback and request code, listens for event -9 on the event bus, then starts
 * the share. onEvent ignores results for other request codes, unregisters on a match, and reports
 * either cancel or finish. A second share overwrites the stored feedback and request code.
 */
package com.ixtenix.tomformessenger.sharing;

import android.app.Activity;

import com.facebook.messenger.sdk.MessengerUtils;
import com.facebook.messenger.sdk.ShareToMessengerParams;
import com.ixtenix.talkingfriends.event.ActivityResult;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import org.springframework.util.Assert;

public class ActivityShareHelper implements EventListener {
	
	private final EventBus eventBus;
	private final Activity activity;
	private int requestCode;
	
	private TaskFeedback<Void> feedback;
	private boolean cancelled;

	
	public ActivityShareHelper(EventBus eventBus, Activity activity) {
		this.eventBus = eventBus;
		this.activity = activity;
	}
	
	public void share(TaskFeedback<Void> feedback, ShareToMessengerParams params, int requestCode) {
		
		this.feedback = feedback;
		this.requestCode = requestCode;
		this.cancelled = false;
		// Registered before the share starts, so both the real result and the synchronous fallback
		// below reach onEvent.
		eventBus.addListener(-9, this);
		if (!MessengerUtils.shareToMessenger(activity, requestCode, params)) {
			// No share intent, pretend cancel
			onEvent(-9, new ActivityResult(requestCode, Activity.RESULT_CANCELED, null));
		}
	}
	
	public void cancel() {
		// Does not stop the share itself; the result that arrives later is reported as a cancel.
		cancelled = true;
	}

	@Override
	public void onEvent(int eventCode, Object params) {
		// Spring's Assert.state throws IllegalStateException for any event id other than -9.
		Assert.state(eventCode == -9,
				"Unknown eventId=" + eventCode);
		ActivityResult result = (ActivityResult) params;
		
		// Check for our request code:
		if (result.requestCode != requestCode) {
			return;
		}
		// Only a matching request code unregisters, so unrelated activity results leave the helper
		// still listening.
		eventBus.removeListener(-9, this);
		if (cancelled || result.resultCode == Activity.RESULT_CANCELED) {
			feedback.onCancel();
			return;
		}

		// Success carries no value, since the feedback is typed Void.
		feedback.onFinish(null);
	}

}
