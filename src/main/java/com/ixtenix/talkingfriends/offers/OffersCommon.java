/*
 * Declares string constants naming offer providers, which implementing classes such as Offers
 * inherit.
 */
package com.ixtenix.talkingfriends.offers;

public interface OffersCommon {
	
	/**
	 * This value and the grid value are descriptive phrases, while the other constants are
	 * lowercase single words.
	 */
	public static final String OFFER_PROVIDER_NO_OFFER = "No offers";
	public static final String OFFER_PROVIDER_ADWAYS = "adways";
	public static final String OFFER_PROVIDER_W3I = "w3i";
	public static final String OFFER_PROVIDER_SPONSORPAY = "sponsorpay";
	public static final String OFFER_PROVIDER_TAPJOY = "tapjoy";
	public static final String OFFER_PROVIDER_TNKFACTORY = "tnkfactory";
	public static final String OFFER_PROVIDER_TOKENADS = "tokenads";
	public static final String OFFER_PROVIDER_AARKI = "aarki";
	public static final String OFFER_PROVIDER_IGAWORKS = "igaworks";
	public static final String OFFER_PROVIDER_GRID = "Grid defined";
	
}
