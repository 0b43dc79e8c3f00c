/*
 * Receives Amazon in-app purchasing callbacks and turns them into stored purchases and event-bus
 * events. A successful user-id response records the user, then asks for purchase updates starting
 * at the offset saved for that user. Item data responses push SKU prices into the
 * AmazonPurchaseManager. The ready event (-200) is meant to fire once both the user id and the
 * item data have arrived, whichever comes second. Purchase and update responses for any other user
 * are dropped; accepted ones reach savePurchase on the UI thread, which writes to
 * PurchaseDatabase, adds the SKU to purchaseManager.purchasedIds and fires -202.
 */
package com.ixtenix.talkingfriends.billing.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.GetUserIdResponse.GetUserIdRequestStatus;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Item.ItemType;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.ixtenix.talkingfriends.billing.PurchaseDatabase;
import com.ixtenix.talkingfriends.billing.PurchaseManager.PurchaseState;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.event.EventBus;

import java.util.Map;

public class O7PurchaseObserver extends BasePurchasingObserver {
    /**
     * Becomes true after the first item-data response of any status, including FAILED, so
     * readiness does not wait for successful item data.
     */
    private boolean itemDataLoaded = false;
    /**
     * Null until a successful user-id response. It also names the SharedPreferences file that
     * holds the update offset and the SKUs keyed by request id.
     */
    private String userId;

    private final Activity activity;
    private final EventBus eventBus;
    private final AmazonPurchaseManager purchaseManager;

    /**
     * Set to true by fireReadyEvent before the ready event is posted to the UI thread.
     */
    boolean cacheDone = false;

    public O7PurchaseObserver(Activity activity, EventBus eventBus, AmazonPurchaseManager purchaseManager) {
        super(activity);

        this.activity = activity;
        this.eventBus = eventBus;
        this.purchaseManager = purchaseManager;
    }

    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
        new StringBuilder("onSdkAvailable recieved: Response -").append(isSandboxMode);
    }

    @Override
    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
        new StringBuilder("onGetUserIdResponse recieved: Response -").append(getUserIdResponse);
        new StringBuilder("RequestId:").append(getUserIdResponse.getRequestId());
        new StringBuilder("IdRequestStatus:").append(getUserIdResponse.getUserIdRequestStatus());

        if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdRequestStatus.SUCCESSFUL) {
            setCurrentUser(getUserIdResponse.getUserId());

            // we fire the ready event only after we get both the item data and user id
            if (itemDataLoaded) fireReadyEvent();

            // The offset comes from a preferences file named after the user, so each user resumes
            // where their last update batch ended. With no stored "offset" key it starts at
            // Offset.BEGINNING, and onPurchaseUpdatesResponse writes the new value back.
            PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString(activity.getApplicationContext()
                    .getSharedPreferences(userId, Context.MODE_PRIVATE).getString("offset", Offset.BEGINNING.toString())));
        }
    }

    @Override
    public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
        new StringBuilder("ItemDataRequestStatus").append(itemDataResponse.getItemDataRequestStatus());
        new StringBuilder("ItemDataRequestId").append(itemDataResponse.getRequestId());

        switch (itemDataResponse.getItemDataRequestStatus()) {
            // There is no break here, so prices for the available items are still recorded when
            // some SKUs are unavailable.
            case SUCCESSFUL_WITH_UNAVAILABLE_SKUS :
                for (String s : itemDataResponse.getUnavailableSkus()) {
                    new StringBuilder("Unavailable SKU:").append(s);
                }
            case SUCCESSFUL :
                final Map<String, Item> itemData = itemDataResponse.getItemData();
                for (String key : itemData.keySet()) {
                    Item item = itemData.get(key);
                    
                    String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", item.getTitle(), item.getItemType(), item.getSku(), item.getPrice(), item.getDescription());

                    // Prices are stored per SKU, so a later response overwrites the price for the
                    // same SKU.
                    purchaseManager.setPrice(item.getSku(), item.getPrice());
                }
                break;
            case FAILED:
                break;
            default:
                break;
        }

        // we fire the ready event only after we get both the item data and user id
        if (!itemDataLoaded && userId != null) fireReadyEvent();

        // The flag is set after the check, so the first item-data response fires the event only if
        // the user id is already known. Example: item data arrives first, userId is null, no event
        // is fired and the flag becomes true; the later user-id response sees the flag and fires
        // the event.
        itemDataLoaded = true;
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
        new StringBuilder("PurchaseRequestStatus:").append(purchaseResponse.getPurchaseRequestStatus());

        //purchase response for incorrect user do nothing.
        final String requestId = purchaseResponse.getRequestId().toString();
        final String requestUserId = userId;
        // Responses for any user other than the current one are ignored. This includes every
        // response while userId is still null.
        if (purchaseResponse == null
                || purchaseResponse.getUserId() == null
                || !purchaseResponse.getUserId().equals(requestUserId)) {
            return;
        }

        switch (purchaseResponse.getPurchaseRequestStatus()) {
            case SUCCESSFUL :
                final Receipt receipt = purchaseResponse.getReceipt();
                switch (receipt.getItemType()) {
                    case ENTITLED :
                    case CONSUMABLE : {
                        // savePurchase runs on the UI thread. The receipt is final so the Runnable
                        // can capture it.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                PurchaseState state = PurchaseState.PURCHASED;
                                String id = receipt.getSku();
                                // A consumable skips the already-owned check in savePurchase, so
                                // it can be stored again each time it is bought.
                                boolean isConsumable = receipt.getItemType() == ItemType.CONSUMABLE;

                                savePurchase(state, id, isConsumable, purchaseManager.requestPayloads.get(requestId), false);
                            }
                        });
                    } break;
                    default:
                        break;
                }
                logReceipt(purchaseResponse.getReceipt());
                break;
            // No receipt is used here, so the SKU is read from preferences under the request id
            // and is null if none was stored. The purchase is marked as restored.
            case ALREADY_ENTITLED :
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        String id = getPreferences().getString(requestId, null);
                        boolean isConsumable = false;
                        PurchaseState state = PurchaseState.PURCHASED;

                        savePurchase(state, id, isConsumable, purchaseManager.requestPayloads.get(requestId), true);
                    }
                });

                break;
            // CANCELED is not PURCHASED, so savePurchase writes nothing to the database but still
            // fires the state-change event with quantity 0.
            case FAILED :
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        String id = getPreferences().getString(requestId, null);
                        boolean isConsumable = false;
                        PurchaseState state = PurchaseState.CANCELED;

                        savePurchase(state, id, isConsumable, purchaseManager.requestPayloads.get(requestId), false);
                    }
                });

                new StringBuilder("Failed purchase for request ").append(purchaseResponse.getRequestId());

                break;
            // ERROR is reported in the same way as a cancellation: no database row, only the
            // event.
            case INVALID_SKU :
                new StringBuilder("Invalid Sku for request ").append(purchaseResponse.getRequestId());

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        String id = getPreferences().getString(requestId, null);
                        boolean isConsumable = false;
                        PurchaseState state = PurchaseState.ERROR;

                        savePurchase(state, id, isConsumable, purchaseManager.requestPayloads.get(requestId), false);
                    }
                });

                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        new StringBuilder("onPurchaseUpdatesRecived recieved: Response -").append(purchaseUpdatesResponse);
        new StringBuilder("PurchaseUpdatesRequestStatus:").append(purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
        new StringBuilder("RequestID:").append(purchaseUpdatesResponse.getRequestId());

        final SharedPreferences.Editor preferencesEditor = getPreferencesEditor();
        final String requestUserId = userId;

        // Same user filter as for purchase responses. The preferences editor above belongs to the
        // current user's file.
        if (purchaseUpdatesResponse == null
                || purchaseUpdatesResponse.getUserId() == null
                || !purchaseUpdatesResponse.getUserId().equals(requestUserId)) {
            return;
        }

        for (String s : purchaseUpdatesResponse.getRevokedSkus()) {
            new StringBuilder("Revoked Sku:").append(s);
        }

        switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
            case SUCCESSFUL :
                // Only ENTITLED receipts are restored; consumables in the update list are only
                // logged.
                for (final Receipt r : purchaseUpdatesResponse.getReceipts()) {
                    switch (r.getItemType()) {
                        case ENTITLED : {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    PurchaseState state = PurchaseState.PURCHASED;
                                    String id = r.getSku();
                                    boolean isConsumable = false; // entitled can not be consumables
                                    String payload = null; // we don't have any payload here
                                    boolean restored = true;
                                    
                                    savePurchase(state, id, isConsumable, payload, restored);
                                }
                            });
                        } break;
                        case CONSUMABLE :
                        default:
                            break;
                    }
                    logReceipt(r);
                }
                // The offset is stored after the receipts are handled, so the next session resumes
                // after them. commit writes it synchronously.
                final Offset newOffset = purchaseUpdatesResponse.getOffset();
                new StringBuilder("Storing offset: ").append(newOffset.toString());
                preferencesEditor.putString("offset", newOffset.toString());
                preferencesEditor.commit();

                // When more results remain, another request is made from the new offset. Each
                // response repeats this until isMore is false.
                if (purchaseUpdatesResponse.isMore()) {
                    new StringBuilder("Initiating Another Purchase Updates with offset: ").append(newOffset.toString());
                    PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
                }
                break;
            case FAILED :
                break;
            default:
                break;
        }
    }

    /**
     * Stores a completed purchase in the database and notifies listeners about the new purchase state.
     * Non-consumables that are already owned are not stored again.
     */
    private void savePurchase(PurchaseState state, String id, boolean isConsumable, String payload, boolean restored) {
        long time = System.currentTimeMillis();
        // Example: user "u1", SKU "coins" and time 1000 give the order id "u1_coins_1000".
        String orderId = userId + "_" + id + "_" + time;
        // Stays 0 unless a purchase is inserted, in which case it takes the value returned by
        // database.insert.
        int quantity = 0;
        if (state == PurchaseState.PURCHASED) {
            // An owned non-consumable returns here before any event is fired. Non-PURCHASED states
            // skip the database but still reach the event.
            if (!isConsumable && purchaseManager.purchasedIds.contains(id)) {
                return;
            }
            // Locking on PurchaseDatabase.class serializes the insert with any other code that
            // locks the same class. The database is opened and closed on each call.
            synchronized (PurchaseDatabase.class) {
                PurchaseDatabase database = new PurchaseDatabase(activity);
                quantity = database.insert(orderId, id, state, time, payload);
                purchaseManager.purchasedIds.add(id);
                database.close();
            }
        }
        PurchaseStateChangeData data = new PurchaseStateChangeData(orderId, state, id, quantity, time, payload, restored);
        // -202: purchase state changed
        eventBus.fireEvent(-202, data);
    }

    private static void logReceipt(Receipt r) {
        String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s", 
            r.getItemType(), r.getSku(),  r.getSubscriptionPeriod());
    }

    private SharedPreferences getPreferences() {
        // Each user gets their own preferences file, named by the current userId.
        return activity.getSharedPreferences(this.userId, Context.MODE_PRIVATE);
    }

    public final SharedPreferences.Editor getPreferencesEditor() {
        return getPreferences().edit();
    }

    public void setCurrentUser(String userId) {
        this.userId = userId;
    }

    /**
     * cacheDone changes right away, but the -200 event is delivered later on the UI thread.
     */
    private void fireReadyEvent() {
        cacheDone = true;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // -200: purchase manager ready
                eventBus.fireEvent(-200);
            }
        });
    }
}
