package com.ixtenix.talkingfriends.iap;

import java.util.HashMap;
import java.util.Map;

/**
 * Exchange rates of the in-app packs by country and currency (e.g. coins per offer point). It
 * stays unloaded until rates are given.
 */
public class IapPackManager {

    private final Map<String, Integer> rates = new HashMap<String, Integer>();

    public boolean isLoaded() {
        return !rates.isEmpty();
    }

    /**
     * @return the rate, or null when the country has none in this currency
     */
    public Integer getRate(String countryCode, String currency) {
        return rates.get(countryCode + "/" + currency);
    }
}
