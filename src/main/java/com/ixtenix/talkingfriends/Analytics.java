/*
 * Starts an analytics session for an activity, passing the app's Flurry key and test-mode flag to
 * the inherited overload.
 */
package com.ixtenix.talkingfriends;

import android.app.Activity;

import com.ixtenix.talkingfriends.ad.AdParams;

public class Analytics extends com.ixtenix.funnetworks.Analytics {
    public static void startSession(Activity activity) {
        Analytics.startSession(activity, TalkingFriendsApplication.flurryApiKey, AdParams.Flurry.isTestMode);
    }
}
