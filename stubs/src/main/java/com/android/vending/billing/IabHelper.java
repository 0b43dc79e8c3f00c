// Stand-in for the in-app billing helper IabHelper (Google Play billing sample code, not served by
// any registry). There is no store on this machine: setup succeeds with nothing owned and no
// product listed, and every purchase flow ends as cancelled by the user (-1005), so nothing is
// ever paid. Only a test may authorise one purchase of a product through payForTest.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class IabHelper {

    private static final Set<String> paidByTest = new HashSet<String>();

    private final Inventory inventory = new Inventory();

    public IabHelper(Context context, String publicKey) {
    }

    /**
     * For tests only: the next purchase flow of this product is paid.
     */
    public static void payForTest(String sku) {
        paidByTest.add(sku);
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // Calls the listener before startSetup returns; the real helper binds to the billing
        // service and reports later.
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            QueryInventoryFinishedListener listener) {
        // The listener runs on the caller's thread before this returns, and the inventory holds
        // only purchases made through payForTest; the real helper queries the store on a
        // background thread.
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(true, null, listener);
    }

    public void flagEndAsync() {
    }

    public int querySkuDetails(String itemType, Inventory inventory, List<String> moreSkus) {
        return 0;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws Exception {
        // The listener hears the result before this returns and no activity is started; the real
        // helper opens the store's purchase screen and reports through handleActivityResult.
        if (inventory.purchaseMap.containsKey(sku)) {
            listener.onIabPurchaseFinished(new IabResult(7, "Item already owned."), null);
        } else if (paidByTest.remove(sku)) {
            long now = System.currentTimeMillis();
            JSONObject json = new JSONObject().put("orderId", "test." + now).put("productId", sku)
                    .put("purchaseTime", now).put("developerPayload", extraData).put("purchaseToken", "test." + sku);
            Purchase purchase = new Purchase("inapp", json.toString(), null);
            inventory.purchaseMap.put(sku, purchase);
            listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
        } else {
            listener.onIabPurchaseFinished(new IabResult(-1005, "User canceled."), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consume(Purchase purchase) throws IabException {
        if (inventory.purchaseMap.remove(purchase.getSku()) == null) {
            throw new IabException(8, "Item not owned: " + purchase.getSku());
        }
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        listener.onConsumeFinished(purchase, consumeResult(purchase));
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        List<IabResult> results = new ArrayList<IabResult>();
        for (Purchase purchase : purchases) {
            results.add(consumeResult(purchase));
        }
        listener.onConsumeMultiFinished(purchases, results);
    }

    private IabResult consumeResult(Purchase purchase) {
        try {
            consume(purchase);
            return new IabResult(0, "Successful consume of sku " + purchase.getSku());
        } catch (IabException e) {
            return new IabResult(8, e.getMessage());
        }
    }

    public void dispose() {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }
}
