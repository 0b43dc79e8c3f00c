/*
 * Stand-in for the ad service's post-session ads (ad services are not rebuilt): it retrieves and
 * shows none.
 */
package com.ixtenix.talkingfriends.ad.postitial;

import android.app.Activity;

public class O7Postitial {

	public static boolean beAndroidCompliant = false;

	public static void setupCallback(PostitialCallback postitialCallback) {
	}

	public static void setup(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}
}
