/*
 * Stand-in for the ad service's post-session ad callback (ad services are not rebuilt).
 */
package com.ixtenix.talkingfriends.ad.postitial;

public interface PostitialCallback {

	boolean canShowPostitial();

	void postitialShown();

	void postitialRetrieved();
}
