/*
 * Implements PurchaseManager with no billing backend: nothing is ever purchased, no prices are
 * known, inventory is never loaded, purchase requests return false, and the check, update and
 * consume calls do nothing.
 */
package com.ixtenix.talkingfriends.billing.dummy;

import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DummyPurchaseManager implements PurchaseManager {

    @Override
    public final boolean isPurchased(String id) {
        // This delegates with a null payload, and isPurchasedWithPayload always returns false.
        return isPurchasedWithPayload(id, null);
    }

    @Override
    public final boolean isPurchasedWithPayload(String id, String payload) {
        return false;
    }

    @Override
    public final boolean hasPurchases() {
        return false;
    }

    @Override
    public final List<PurchaseStateChangeData> getPurchaseHistory() {
        // Each call returns a new empty collection, so callers share no state through it.
        return new LinkedList<PurchaseStateChangeData>();
    }

    @Override
    public final Set<String> getOwnedSkus() {
        return new HashSet<String>();
    }

    @Override
    public void checkBillingSupported(List<String> skus) {
    }

    @Override
    public final String getPrice(String sku) {
        return null;
    }

    @Override
    public void updatePrices(List<String> skus) {

    }

    @Override
    public final boolean isInventoryLoaded() {
        return false;
    }

    @Override
    public final boolean purchase(String sku, String developerPayload) {
        return false;
    }

    @Override
    public final String getProviderName() {
        return "dummy";
    }

    @Override
    public void consumeDebug() {
        // This passes null to consume, which ignores its argument and does nothing.
        consume(null);
    }

    @Override
    public void consume(String id) {
    }
}
