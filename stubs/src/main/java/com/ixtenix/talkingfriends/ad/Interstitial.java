/*
 * Stand-in for the ad service's full-page ads (ad services are not rebuilt): it loads and shows
 * none.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;

import com.ixtenix.talkingfriends.MainProxy;

public class Interstitial {

	public Interstitial(MainProxy mainProxy) {
	}

	public CharSequence[] getAvailableProviders() {
		return AdManager.availableProviders;
	}

	public void onStart(Activity activity) {
	}

	public void onStop(Activity activity) {
	}

	public void onResume(Activity activity) {
	}

	public void onPause(Activity activity) {
	}

	public void onDestroy(Activity activity) {
	}
}
