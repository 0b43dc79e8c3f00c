/*
 * Exposes calls for loading, showing and hiding a premium ad and its floater, plus a Listener for
 * expand and contract events. Every method body here is empty, so hasAd and both showAd overloads
 * always return false and nothing is loaded or shown.
 */
package com.ixtenix.talkingfriends.ad.premium;

import com.ixtenix.talkingfriends.ad.AdInterfaces;

/**
 * Ad provider interface for showing premium sponsorship/ad.
 */
public class Premium {

    public static interface Listener {
        
        public void adExpanded();
        
        public void adContracted();
    }

    private static final String TAG = Premium.class.getName();
    
    public void loadAd() {
    }
    
    public boolean showAd(String id) {
        return false;
    }
    
    public boolean showAd(String id, Listener listener) {
        return false;
    }

    public boolean hasAd(String id) {
        return false;
    }
    
    public void setListener(Listener listener) {
    }

    public void setFloaterListener(AdInterfaces.FloaterListener listener) {
    }
    
    public void hideAd() {
    }

    public void hideAd(boolean revertToFloater) {
    }

    public void hideFloater() {
    }

    public synchronized void setup() {
    }

}
