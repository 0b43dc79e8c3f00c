/*
 * Implements PurchaseManager on top of Amazon's PurchasingManager SDK. The constructor seeds the
 * owned product ids from stored history and then registers an observer. Methods here only start
 * requests (user id, item data, purchase), and the answers arrive asynchronously at the observer.
 * The observer shares this object's package-visible payload map and owned set, and readiness is
 * read from its cacheDone flag. Purchase history is reread from PurchaseDatabase under the class
 * lock on every call.
 */
package com.ixtenix.talkingfriends.billing.amazon;

import android.app.Activity;
import android.database.Cursor;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.ixtenix.talkingfriends.billing.PurchaseDatabase;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.event.EventBus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Amazon in-app purchasing. The SDK answers through {@link O7PurchaseObserver}, which stores
 * purchases in {@link PurchaseDatabase} and fires -200 and -202.
 */
public class AmazonPurchaseManager implements PurchaseManager {

    private final O7PurchaseObserver observer;
    private final Activity activity;
    /**
     * Written only through setPrice. getPrice returns null for a sku that has no entry yet.
     */
    private final Map<String, String> prices = new HashMap<String, String>();

    /**
     * Developer payload by purchase request id.
     */
    final Map<String, String> requestPayloads = new HashMap<String, String>();
    /**
     * getOwnedSkus returns this live set, not a copy.
     */
    final Set<String> purchasedIds = new HashSet<String>();

    public AmazonPurchaseManager(Activity activity, EventBus eventBus) {
        this.activity = activity;
        // History is read before the observer is registered, so ownership stored on earlier runs
        // is known before the SDK answers.
        for (PurchaseStateChangeData purchase : getPurchaseHistory()) {
            if (purchase.purchaseState == PurchaseState.PURCHASED) {
                purchasedIds.add(purchase.productId);
            }
        }
        observer = new O7PurchaseObserver(activity, eventBus, this);
        PurchasingManager.registerObserver(observer);
    }

    @Override
    public void checkBillingSupported(List<String> skus) {
        PurchasingManager.initiateGetUserIdRequest();
        updatePrices(skus);
    }

    @Override
    public boolean isInventoryLoaded() {
        // Stays false until the observer sets cacheDone.
        return observer.cacheDone;
    }

    @Override
    public Set<String> getOwnedSkus() {
        return purchasedIds;
    }

    void setPrice(String sku, String price) {
        prices.put(sku, price);
    }

    @Override
    public String getPrice(String sku) {
        return prices.get(sku);
    }

    @Override
    public void updatePrices(List<String> skus) {
        // A null list sends no request. Copying into a set collapses duplicate skus.
        if (skus != null) {
            PurchasingManager.initiateItemDataRequest(new HashSet<String>(skus));
        }
    }

    /**
     * The observer reads the product id back by request id when the answer carries no receipt.
     */
    @Override
    public boolean purchase(String sku, String developerPayload) {
        // The request id ties the asynchronous answer back to this call. The payload is kept only
        // in memory, while the sku is committed to the observer's preferences.
        String requestId = PurchasingManager.initiatePurchaseRequest(sku);
        requestPayloads.put(requestId, developerPayload);
        observer.getPreferencesEditor().putString(requestId, sku).commit();
        // Returns true once the request is started, not when the purchase succeeds.
        return true;
    }

    /**
     * Amazon consumes consumables itself and cannot take back an entitlement.
     */
    @Override
    public void consumeDebug() {
    }

    @Override
    public void consume(String sku) {
    }

    @Override
    public List<PurchaseStateChangeData> getPurchaseHistory() {
        List<PurchaseStateChangeData> result = new LinkedList<PurchaseStateChangeData>();
        // Uses the same lock as the database's other callers, and opens and closes a fresh
        // PurchaseDatabase on each call.
        synchronized (PurchaseDatabase.class) {
            PurchaseDatabase db = new PurchaseDatabase(activity);
            Cursor cursor = db.queryAllPurchases();
            try {
                while (cursor.moveToNext()) {
                    // Quantity is fixed at 1 and restored at false, because history rows store
                    // neither.
                    result.add(new PurchaseStateChangeData(cursor.getString(cursor.getColumnIndexOrThrow("_id")),
                            PurchaseState.fromInt(cursor.getInt(cursor.getColumnIndexOrThrow("state"))),
                            cursor.getString(cursor.getColumnIndexOrThrow("productId")), 1,
                            cursor.getLong(cursor.getColumnIndexOrThrow("purchaseTime")),
                            cursor.getString(cursor.getColumnIndexOrThrow("developerPayload")), false));
                }
            } finally {
                // The cursor is closed before the database, even when reading a row throws.
                cursor.close();
                db.close();
            }
        }
        return result;
    }

    @Override
    public String getProviderName() {
        return "amazon";
    }
}
