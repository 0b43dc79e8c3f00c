/*
 * Immutable value that describes one purchase event: order id, resulting state, product, quantity,
 * time, developer payload, a restored flag and an optional token. Both constructors fill every
 * field, and the shorter one leaves purchaseToken null.
 */
package com.ixtenix.talkingfriends.billing;

import com.ixtenix.talkingfriends.billing.PurchaseManager.PurchaseState;

/**
 * One purchase state change, fired as -202. purchaseId is the order id.
 */
public class PurchaseStateChangeData {

    public final String purchaseId;
    public final PurchaseState purchaseState;
    public final String productId;
    public final int quantity;
    public final long purchaseTime;
    public final String developerPayload;
    public final boolean restored;
    public final String purchaseToken;

    public PurchaseStateChangeData(String purchaseId, PurchaseState purchaseState, String productId, int quantity,
            long purchaseTime, String developerPayload, boolean restored) {
        // Used where no token exists, for example when AmazonPurchaseManager rebuilds history from
        // PurchaseDatabase.
        this(purchaseId, purchaseState, productId, quantity, purchaseTime, developerPayload, restored, null);
    }

    public PurchaseStateChangeData(String purchaseId, PurchaseState purchaseState, String productId, int quantity,
            long purchaseTime, String developerPayload, boolean restored, String purchaseToken) {
        this.purchaseId = purchaseId;
        this.purchaseState = purchaseState;
        this.productId = productId;
        this.quantity = quantity;
        this.purchaseTime = purchaseTime;
        this.developerPayload = developerPayload;
        this.restored = restored;
        this.purchaseToken = purchaseToken;
    }
}
