/*
 * Stand-in for an offer wall provider (offer services are not rebuilt): it has no offers.
 */
package com.ixtenix.talkingfriends.offers;

public class OfferProvider {

	public interface OfferListener {
	}
}
