package com.ixtenix.talkingfriends.activity;

import android.app.Activity;

/**
 * An activity its views can cancel, as Back in their text fields does.
 */
public abstract class CancelableActivity extends Activity {

	/** Leaves the activity without a result. */
	public void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
