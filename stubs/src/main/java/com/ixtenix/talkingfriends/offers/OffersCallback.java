/*
 * Stand-in for the offer services' callback into the app (offer services are not rebuilt).
 */
package com.ixtenix.talkingfriends.offers;

import com.ixtenix.talkingfriends.W3iSessionManager;
import com.ixtenix.talkingfriends.clips.ClipProvider;

public interface OffersCallback {

	void gotPoints(OfferProvider provider, int points);

	void gotClipPoints(ClipProvider provider, int points);

	void gotMiscPoints(String point, int points);

	int offersPointsDivisor();

	int getExchangeRate(String countryCode);

	boolean useOffers();

	W3iSessionManager getW3iSessionManager();

	String getUserAgent();

	boolean wardrobeItemExists(String json);

	void clipLoaded();
}
