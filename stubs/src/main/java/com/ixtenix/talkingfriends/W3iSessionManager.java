/*
 * Stand-in for the offer wall service's session (offer services are not rebuilt): nothing is
 * reported.
 */
package com.ixtenix.talkingfriends;

import android.app.Activity;

public class W3iSessionManager {

	public W3iSessionManager(Activity activity) {
	}

	public void onResume() {
	}

	public void onPause() {
	}
}
