/*
 * Lists the kinds of gold coin grants, each with a short id and a free flag. Only STACK through
 * VAULT are not free, and only those get the app's package name prefixed by getFullId. fromFullId
 * reverses this by scanning every constant in declaration order.
 */
package com.ixtenix.talkingfriends.vca;

import android.content.Context;

public enum GoldCoinsPack {

	DAILY("daily", true),
	PUSH("push", true),
	DAILY_REMINDER("dailyReminder", true),
	FACEBOOK_LIKE("fbLike", true),
	TWITTER_FOLLOW("twitterFollow", true),
	YOUTUBE_SUBSCRIBE("youtubeSubscribe", true),
	SUBSCRIBE_TO_NEWSLETTER("newsletter", true),
	SUBSCRIBE_TO_PUSH("pushRegister", true),
	OFFER("_offer", true),
	CLIP("_clip", true),
	OFFERWALL("freegoldcoins", true),
	WHEEL_OF_FORTUNE("wheelOfFortune", true),
	STACK(".goldcoins.stack", false),
	POUCH(".goldcoins.pouch", false),
	BAG(".goldcoins.bag", false),
	CHEST(".goldcoins.chest", false),
	VAULT(".goldcoins.vault", false);
	
	
	final String id;
	final boolean free;
	
	
	private GoldCoinsPack(String id, boolean free) {
		this.id = id;
		this.free = free;
	}
	
	
	public final String getFullId(Context context) {
		switch (this) {
		case STACK:
		case POUCH:
		case BAG:
		case CHEST:
		case VAULT:
			// For a package named com.example.app, BAG yields com.example.app.goldcoins.bag.
			return context.getPackageName() + id;
		
		default:
			return id;
		}
	}
	
	
	public static GoldCoinsPack fromFullId(Context context, String fullId) {
		for (GoldCoinsPack p : GoldCoinsPack.values()) {
			if (p.getFullId(context).equals(fullId)) {
				return p;
			}
		}
		// No constant matched; this also happens when fullId is null, since equals(null) is false.
		return null;
	}
}
