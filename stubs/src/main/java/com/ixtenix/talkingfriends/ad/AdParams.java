/*
 * Stand-in for the ad service's parameters (ad services are not rebuilt).
 */
package com.ixtenix.talkingfriends.ad;

public class AdParams {

	public static class Flurry {
		public static boolean isTestMode = false;
	}
}
