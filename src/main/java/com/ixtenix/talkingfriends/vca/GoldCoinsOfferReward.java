/*
 * Holds an immutable reward record for an offer: a provider id, a coin amount, an optional icon
 * and an enabled flag. The shorter constructors chain to the four-argument one, defaulting the
 * icon to null and enabled to true. toString shows only the id and amount.
 */
package com.ixtenix.talkingfriends.vca;

import android.graphics.Bitmap;

public class GoldCoinsOfferReward {

	final String offerProviderId;
	final int amount;
	final Bitmap icon;
	final boolean enabled;
	
	
	public GoldCoinsOfferReward(String offerProviderId, int amount) {
		this(offerProviderId, amount, null);
	}
	
	
	public GoldCoinsOfferReward(String offerProviderId, int amount, Bitmap icon) {
		this(offerProviderId, amount, icon, true);
	}
	
	
	public GoldCoinsOfferReward(String offerProviderId, int amount, boolean enabled) {
		this(offerProviderId, amount, null, enabled);
	}


	public GoldCoinsOfferReward(String offerProviderId, int amount, Bitmap icon, boolean enabled) {
		this.offerProviderId = offerProviderId;
		this.amount = amount;
		this.icon = icon;
		this.enabled = enabled;
	}


	@Override
	public String toString() {
		return "GoldCoinsOfferReward [offerProviderId=" + offerProviderId
				+ ", amount=" + amount + "]";
	}

}
