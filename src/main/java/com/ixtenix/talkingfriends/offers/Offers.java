/*
 * Exposes static offer entry points: init creates an OfferProvider and stores it in the shared
 * static provider field, and the other calls do nothing or return false or null.
 */
package com.ixtenix.talkingfriends.offers;

import android.content.Context;

public class Offers implements OffersCommon{

	/**
	 * Null until init has run; each init call replaces the previous instance.
	 */
	public static OfferProvider provider;
    public static final String[] PROVIDER_NAMES = {"None available"};
    
    private static final String TAG = Offers.class.getName();
    
    /**
     * Synchronized, so concurrent init calls assign provider one at a time.
     */
    public static synchronized void init(Context context) {
    	provider = new OfferProvider();
    }
    
    public static void loadOffers(String placement, OfferProvider.OfferListener listener) {}

	public static void preloadOffers(String placement, OfferProvider.OfferListener listener) {}

    public static OffersCallback getOffersCallback() { return null;}

	public static synchronized void onResume() {}

	public static boolean startUI() {return false;}
	
	public static boolean hasOwnUI() {return false;}

	public static boolean usePointsDivisor() {return false;}

	public static void setCurrActionIsUnlock() {}

	public static boolean wasLastActionUnlock() {return false;}

	public static void setCurrActionIsGC() {}

	public static boolean wasLastActionGC() {return false;}

	public static synchronized void registerExchangeRateDenominator(String provider, int denominator) {}

}
