package com.ixtenix.talkingfriends.event;

import android.content.Intent;

/**
 * Payload of event -9: an activity result as the main activity received it.
 */
public class ActivityResult {

	public final int requestCode;
	public final int resultCode;
	public final Intent data;

	public ActivityResult(int requestCode, int resultCode, Intent data) {
		this.requestCode = requestCode;
		this.resultCode = resultCode;
		this.data = data;
	}
}
