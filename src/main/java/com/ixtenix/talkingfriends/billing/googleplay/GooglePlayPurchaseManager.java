/*
 * Connects the app's purchase interface to Google Play in-app billing through IabHelper. Setup and
 * an inventory query load prices and existing purchases, purchase() launches the buy flow, and the
 * listeners below consume consumable items and turn billing results into purchase state changes.
 * Every such outcome ends in updatePurchaseState, which writes purchased items to
 * PurchaseDatabase, tracks owned skus and purchase tokens, and fires event -202 on the event bus.
 * The class also listens on that bus: -6 disposes the helper, -9 forwards activity results, -202
 * logs analytics and -200 sets a stored preference flag. Asynchronous callbacks hand state updates
 * to the UI thread, and all database access here is serialized on the PurchaseDatabase class lock.
 */
package com.ixtenix.talkingfriends.billing.googleplay;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Pair;
import android.widget.Toast;

import com.android.vending.billing.IabException;
import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;
import com.ixtenix.funnetworks.Analytics;
import com.ixtenix.talkingfriends.billing.PurchaseDatabase;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.event.ActivityResult;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Acts both as the billing backend and as a listener on the same EventBus, so it hears the -202
 * events it fires itself and the -200 event it fires once the inventory loads.
 */
public class GooglePlayPurchaseManager implements PurchaseManager, EventListener {
    private static final String TAG = GooglePlayPurchaseManager.class.getName();

    private final Activity activity;
    private final EventBus eventBus;
    /**
     * When true, consumable purchases are consumed right after they are bought or found in the
     * inventory; otherwise they are reported as purchased and kept.
     */
    private final boolean autoConsume;
    /**
     * Set once the first inventory query succeeds and never reset.
     */
    private boolean inventoryLoaded = false;
    /**
     * Set to null when event -6 arrives; every billing listener checks for null first and returns
     * without doing anything in that case.
     */
    private IabHelper billingHelper;
    /**
     * Makes checkBillingSupported start setup at most once per instance, even if that setup later
     * fails.
     */
    private boolean setupStarted = false;
    /**
     * Skus from the purchased-items table, read at construction, added in updatePurchaseState and
     * removed by restoreListener; getOwnedSkus hands out this same set.
     */
    private final Set<String> ownedSkus;
    /**
     * Maps each sku to the store's formatted price string; a sku maps to null from setup until its
     * details arrive.
     */
    private Map<String, String> prices = new HashMap<String, String>();
    /**
     * Maps each sku to a pair of numeric price and currency code, filled alongside prices.
     */
    private Map<String, Pair<Float, String>> priceDetails = new HashMap<String, Pair<Float, String>>();
    /**
     * Keeps the setup callback from running its body a second time.
     */
    private boolean setupFinished = false;
    /**
     * Latest purchase token seen per sku, recorded in updatePurchaseState and read by consume to
     * build its receipt.
     */
    private Map<String, String> purchaseTokens = new HashMap<String, String>();

    /**
     * Sku of the most recent purchase() call; it stands in for the sku when a callback arrives
     * without a Purchase.
     */
    private String lastSku;

    public GooglePlayPurchaseManager(Activity activity, EventBus eventBus, String key) {
        // Auto-consumption defaults to on.
        this(activity, eventBus, key, true);
    }

    public GooglePlayPurchaseManager(Activity activity, EventBus eventBus, String key, boolean autoConsume) {
        this.activity = activity;
        this.eventBus = eventBus;
        this.autoConsume = autoConsume;
        billingHelper = new IabHelper(activity, key);
        billingHelper.enableDebugLogging(true);
        // Owned skus are read synchronously from the database here, so construction touches
        // storage.
        ownedSkus = loadOwnedSkus();
        // These four ids are the only ones onEvent accepts; any other id delivered to this
        // listener makes it throw.
        eventBus.addListener(-6, this);
        eventBus.addListener(-9, this);
        eventBus.addListener(-202, this);
        eventBus.addListener(-200, this);
    }

    @Override
    public void checkBillingSupported(final List<String> iabSkus) {
        // A second call, or a call after the helper was disposed, does nothing.
        if (billingHelper != null && !setupStarted) {
            billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (setupFinished) {
                        return;
                    }

                    setupFinished = true;

                    if (result.isSuccess() && billingHelper != null) {
                        // Seeding prices with a null entry for each requested sku decides which
                        // skus the inventory listener fills in later, since it iterates
                        // prices.keySet().
                        if (iabSkus != null) {
                            for (String sku : iabSkus) {
                                prices.put(sku, null);
                                priceDetails.put(sku, null);
                            }
                        }
                        // The true flag asks the query to include sku details for iabSkus along
                        // with the owned purchases.
                        billingHelper.queryInventoryAsync(true, iabSkus, inventoryListener);
                    }
                }
            });
            // Set right after startSetup returns, so the flag covers the whole setup request and
            // not only its success.
            setupStarted = true;
        }
    }

    /**
     * Handles the initial inventory query: it stores prices, announces the load with event -200,
     * then either queues each existing purchase for auto-consumption or reports it at once as a
     * restored PURCHASED update.
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener =
            new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    if (billingHelper == null) {
                        return;
                    }
                    // Marks the helper's pending async operation as ended; the consumeAsync call
                    // at the end of this method needs that.
                    billingHelper.flagEndAsync();

                    if (result.isFailure()) {
                        return;
                    }

                    // Only skus seeded during setup are looked at, and a sku with no details keeps
                    // its null price.
                    for (String sku : prices.keySet()) {
                        SkuDetails details = inventory.getSkuDetails(sku);
                        if (details != null) {
                            prices.put(sku, details.getPrice());
                            // The amount is divided by one million, so a value of 990000 becomes
                            // 0.99, paired with the currency code.
                            priceDetails.put(sku, new Pair<Float, String>((float) details.getPriceAmount() / 1E06F, details.getPriceCurrency()));
                        }
                    }

                    inventoryLoaded = true;
                    // Event -200 is fired on the UI thread; this manager's own handler for it
                    // stores a flag in shared preferences.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            eventBus.fireEvent(-200);
                        }
                    });

                    List<Purchase> owned = new ArrayList<Purchase>();
                    for (Purchase purchase : inventory.getAllPurchases()) {
                        // Consumables are gathered to be consumed together, and consumeListener
                        // then reports each success as a new PURCHASED update, not a restored one.
                        if (autoConsume && PurchaseManager.Util.isConsumable(purchase.getSku())) {
                            // do auto consumption only for skus that should be auto-consumed
                            owned.add(purchase);
                        } else {
                            // Every other purchase, including all purchases when autoConsume is
                            // false, is reported as restored, so onEvent skips the completion
                            // analytics for it.
                            final Purchase p = purchase;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updatePurchaseState(PurchaseState.PURCHASED, p, true);
                                }
                            });
                        }
                    }

                    if (owned.size() > 0) {
                        // One batch call; consumeMultiListener routes each result back through
                        // consumeListener.
                        billingHelper.consumeAsync(owned, consumeMultiListener);
                    }
                }
            };

    /**
     * Receives the outcome of launchPurchaseFlow. Failures are split by response code, and
     * successes are either consumed or reported as purchased.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseListener =
            new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
                    if (billingHelper == null) {
                        return;
                    }
                    billingHelper.flagEndAsync();

                    // The purchase may be null on failure, in which case updatePurchaseState falls
                    // back to lastSku and the current time.
                    if (result.isFailure()) {
                        if (result.getResponse() == 6) {
                            // billing error
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updatePurchaseState(PurchaseState.ERROR, purchase, false);
                                }
                            });
                        } else if (result.getResponse() == -1005) {
                            // user cancelled
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updatePurchaseState(PurchaseState.CANCELED, purchase, false);
                                }
                            });
                        } else if (result.getResponse() == 7) {
                            // item already owned: restore it from the inventory unless it is consumable
                            final String ownedSku = purchase != null ? purchase.getSku() : lastSku;
                            // The sku comes from the purchase when present, otherwise from
                            // lastSku, and only non-consumable skus are looked up again.
                            if (!PurchaseManager.Util.isConsumable(ownedSku)) {
                                // A fresh inventory query finds the store's record of the owned
                                // sku, so local state is restored with its real order id and
                                // token.
                                billingHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                                    @Override
                                    public void onQueryInventoryFinished(IabResult inventoryResult, Inventory inventory) {
                                        if (billingHelper == null) {
                                            return;
                                        }
                                        billingHelper.flagEndAsync();

                                        // A failed query or a sku missing from the inventory
                                        // leaves owned null, which turns the result into an ERROR
                                        // below.
                                        Purchase owned = null;
                                        if (inventoryResult.isSuccess() && inventory != null) {
                                            for (Purchase p : inventory.getAllPurchases()) {
                                                if (p.getSku() != null && p.getSku().equals(ownedSku)) {
                                                    owned = p;
                                                    break;
                                                }
                                            }
                                        }

                                        final Purchase restoredPurchase = owned;
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (restoredPurchase != null) {
                                                    // Reported as restored, so no completion analytics
                                                    // are logged for it.
                                                    updatePurchaseState(PurchaseState.PURCHASED, restoredPurchase, true);
                                                } else {
                                                    updatePurchaseState(PurchaseState.ERROR, purchase, false);
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                // An already-owned consumable is reported as an error rather than
                                // restored.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updatePurchaseState(PurchaseState.ERROR, purchase, false);
                                    }
                                });
                            }
                        }
                        // A failure with any other response code ends here, with no state update
                        // and no event.
                        return;
                    }

                    // A successful consumable purchase is not reported here; consumeListener
                    // reports it only once consumption succeeds.
                    if (autoConsume && PurchaseManager.Util.isConsumable(purchase.getSku())) {
                        billingHelper.consumeAsync(purchase, consumeListener);
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updatePurchaseState(PurchaseState.PURCHASED, purchase, false);
                            }
                        });
                    }
                }
            };

    /**
     * Handles each consumption result. A successful consume of a non-consumable sku only shows a
     * removal toast, a successful consume of a consumable reports PURCHASED, and a failed consume
     * does nothing.
     */
    IabHelper.OnConsumeFinishedListener consumeListener =
            new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(final Purchase purchase, IabResult result) {
                    if (billingHelper == null) {
                        return;
                    }
                    billingHelper.flagEndAsync();

                    if (result.isSuccess() && !PurchaseManager.Util.isConsumable(purchase.getSku())) {
                        // a non-consumable item was consumed, i.e. removed from the inventory
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(GooglePlayPurchaseManager.this.activity, "Removed " + purchase.getSku(), Toast.LENGTH_LONG).show();
                            }
                        });
                    } else if (result.isSuccess()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updatePurchaseState(PurchaseState.PURCHASED, purchase, false);
                            }
                        });
                    }
                }
            };

    IabHelper.OnConsumeMultiFinishedListener consumeMultiListener = new IabHelper.OnConsumeMultiFinishedListener() {
        @Override
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            // Relies on purchases and results lining up by index.
            for (int i = 0; i < purchases.size(); i++) {
                consumeListener.onConsumeFinished(purchases.get(i), results.get(i));
            }
        }
    };

    /**
     * Used by consume(null): it finds every non-consumable purchase in the inventory, consumes
     * them all on the store and clears them locally.
     */
    IabHelper.QueryInventoryFinishedListener restoreListener =
            new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    if (billingHelper == null) {
                        return;
                    }
                    billingHelper.flagEndAsync();

                    if (result.isFailure()) {
                        // failed
                        return;
                    }

                    List<Purchase> purchases = new ArrayList<Purchase>();

                    for (Purchase purchase : inventory.getAllPurchases()) {
                        // Consumables are left alone here.
                        if (!PurchaseManager.Util.isConsumable(purchase.getSku())) {
                            purchases.add(purchase);
                        }
                    }

                    if (purchases.size() > 0) {
                        // Consumption runs asynchronously, while the local records below are
                        // cleared at once without waiting for the consume results.
                        billingHelper.consumeAsync(purchases, consumeMultiListener);

                        synchronized (PurchaseDatabase.class) {
                            PurchaseDatabase db = new PurchaseDatabase(activity);
                            for (Purchase purchase : purchases) {
                                final String sku = purchase.getSku();
                                // Setting the purchased quantity to 0 and dropping the sku from
                                // ownedSkus lets updatePurchaseState store a later purchase of the
                                // same sku again.
                                db.updatePurchasedItem(sku, 0);
                                ownedSkus.remove(sku);
                            }
                            db.close();
                        }
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(GooglePlayPurchaseManager.this.activity, "Nothing to remove", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            };

    /**
     * Stores a purchased item in the database and fires a purchase state change event.
     * Without a purchase the last requested sku and the current time are used.
     */
    private void updatePurchaseState(PurchaseState state, Purchase purchase, boolean restored) {
        // Every field falls back when purchase is null, as after a failed launch: the sku is
        // lastSku and the order id is built from it, so sku gems at time 5000 gives the order id
        // gems_5000.
        final String sku = purchase != null ? purchase.getSku() : lastSku;
        final long purchaseTime = purchase != null ? purchase.getPurchaseTime() : System.currentTimeMillis();
        final String orderId = purchase != null ? purchase.getOrderId() : sku + "_" + purchaseTime;
        final String developerPayload = purchase != null ? purchase.getDeveloperPayload() : null;

        // Quantity stays 0 for every state other than PURCHASED, and only PURCHASED touches the
        // database or ownedSkus.
        int quantity = 0;
        if (state == PurchaseState.PURCHASED) {
            if (purchase != null) {
                // The token is kept even when the early return below skips the database write, so
                // consume can still use it.
                purchaseTokens.put(sku, purchase.getToken());
            }

            // non-consumable items are stored only once
            if (!PurchaseManager.Util.isConsumable(sku) && ownedSkus.contains(sku)) {
                // This return also skips the -202 event, so a repeated non-consumable purchase
                // produces no state change notification.
                return;
            }

            synchronized (PurchaseDatabase.class) {
                PurchaseDatabase db = new PurchaseDatabase(activity);
                // The quantity returned by the database update is passed on in the event.
                quantity = db.updatePurchase(orderId, sku, state, purchaseTime, developerPayload);
                ownedSkus.add(sku);
                db.close();
            }
        }

        final PurchaseStateChangeData purchaseStateChangeData = new PurchaseStateChangeData(orderId, state, sku,
                quantity, purchaseTime, developerPayload, restored, purchase != null ? purchase.getToken() : null);
        // Every caller in this class reaches updatePurchaseState through runOnUiThread, so this
        // event is fired from the UI thread.
        eventBus.fireEvent(-202, purchaseStateChangeData);
    }

    @Override
    public void onEvent(int eventId, Object data) {
        switch (eventId) {
            case -6:
                if (billingHelper != null) {
                    try {
                        // Errors from dispose are ignored so the helper is always cleared to null,
                        // which makes every later billing callback return early.
                        billingHelper.dispose();
                    } catch (Exception ignore) {
                    }

                    billingHelper = null;
                }
                break;
            case -9:
                ActivityResult result = (ActivityResult) data;
                // The activity result goes to the helper first, and its async operation is flagged
                // as ended only when the helper accepts the result.
                if (billingHelper != null && billingHelper.handleActivityResult(result.requestCode, result.resultCode, result.data)) {
                    billingHelper.flagEndAsync();
                }
                break;
            case -202:
                PurchaseStateChangeData purchaseData = (PurchaseStateChangeData) data;
                String productId = purchaseData.productId;
                switch (purchaseData.purchaseState) {
                    case PURCHASED:
                        // Restored purchases are skipped, so only purchases completed through the
                        // buy flow are logged as completed.
                        if (!purchaseData.restored) {
                            Analytics.logEvent("InAppPurchaseCompleted", new Object[]{"google", productId});
                        }
                        break;
                    case CANCELED:
                        Analytics.logEvent("InAppPurchaseCanceled", new Object[]{"google", productId});
                        break;
                    default:
                        break;
                }
                break;
            case -200:
                // Sets the iape flag in the prefs file once; later -200 events find it true and
                // write nothing.
                SharedPreferences prefs = activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE);
                if (!prefs.getBoolean("iape", false)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("iape", true);
                    editor.commit();
                }
                break;
            default:
                // Reached only if this listener receives an id other than the four above.
                throw new IllegalStateException("Unknown eventId=" + eventId);
        }
    }

    /**
     * Reads the _id column of every purchased-item row into a new set, and a null cursor gives an
     * empty set. The nested finally blocks close the cursor and then the database even when a
     * column lookup throws.
     */
    private Set<String> loadOwnedSkus() {
        synchronized (PurchaseDatabase.class) {
            PurchaseDatabase db = new PurchaseDatabase(activity);

            try {
                final Cursor cursor = db.queryAllPurchasedItems();
                final Set<String> ret = new HashSet<String>();

                if (cursor == null) {
                    return ret;
                }

                try {
                    final int productIdCol = cursor.getColumnIndexOrThrow("_id");

                    while (cursor.moveToNext()) {
                        final String productId = cursor.getString(productIdCol);
                        ret.add(productId);
                    }

                    return ret;

                } finally {
                    cursor.close();
                }

            } finally {
                db.close();
            }
        }
    }

    @Override
    public final List<PurchaseStateChangeData> getPurchaseHistory() {
        // Turns each row of the purchases table into a PurchaseStateChangeData with quantity 1,
        // restored false and no token; a null cursor gives an empty list.
        synchronized (PurchaseDatabase.class) {
            PurchaseDatabase db = new PurchaseDatabase(activity);

            try {
                final Cursor cursor = db.queryAllPurchases();
                final List<PurchaseStateChangeData> ret = new LinkedList<PurchaseStateChangeData>();

                if (cursor == null) {
                    return ret;
                }

                try {
                    final int idCol = cursor.getColumnIndexOrThrow("_id");
                    final int productIdCol = cursor.getColumnIndexOrThrow("productId");
                    final int stateCol = cursor.getColumnIndexOrThrow("state");
                    final int purchaseTimeCol = cursor.getColumnIndexOrThrow("purchaseTime");
                    final int developerPayloadCol = cursor.getColumnIndexOrThrow("developerPayload");

                    while (cursor.moveToNext()) {
                        final String id = cursor.getString(idCol);
                        final String productId = cursor.getString(productIdCol);
                        // The stored integer state is mapped back through PurchaseState.fromInt.
                        final PurchaseState state = PurchaseState.fromInt(cursor.getInt(stateCol));
                        final long purchaseTime = cursor.getLong(purchaseTimeCol);
                        final String developerPayload = cursor.getString(developerPayloadCol);

                        ret.add(new PurchaseStateChangeData(id, state, productId, 1, purchaseTime, developerPayload, false));
                    }

                    return ret;

                } finally {
                    cursor.close();
                }

            } finally {
                db.close();
            }
        }
    }

    @Override
    public final boolean purchase(String sku, String developerPayload) {
        try {
            // lastSku is set before the launch so failure callbacks without a Purchase, and the
            // catch below, can still name the sku.
            lastSku = sku;
            // Returning true means the flow was launched, not that the purchase completed; the
            // result arrives later in purchaseListener once event -9 forwards the activity result.
            billingHelper.launchPurchaseFlow(activity, sku, 10001, purchaseListener, developerPayload);
            Analytics.logEvent("InAppPurchaseStarted", new Object[]{"google", sku});
            return true;
        } catch (Exception e) {
            // Any exception from the launch, including one from a helper already disposed to null,
            // is reported as ERROR with no purchase.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updatePurchaseState(PurchaseState.ERROR, null, false);
                }
            });
        }

        return false;
    }

    @Override
    public final boolean purchase(String sku) {
        return purchase(sku, null);
    }

    @Override
    public final boolean isInventoryLoaded() {
        return inventoryLoaded;
    }

    @Override
    public final Set<String> getOwnedSkus() {
        // Returns the live internal set, not a copy, so callers see later additions and removals.
        return ownedSkus;
    }

    @Override
    public void consumeDebug() {
        // A null sku selects the removal path in consume.
        consume(null);
    }

    @Override
    public void consume(final String sku) {
        if (sku != null) {
            // Only consumable skus are consumed directly; for a non-consumable sku this method
            // starts nothing.
            if (PurchaseManager.Util.isConsumable(sku)) {
                // The helper's consume call blocks, so it runs on a new background thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The receipt carries only the product id and the last token stored
                            // for the sku, which is null if no purchase of it has been recorded
                            // since this instance was created.
                            JSONObject pseudoReceipt = new JSONObject();
                            pseudoReceipt.put("productId", sku);
                            pseudoReceipt.put("purchaseToken", purchaseTokens.get(sku));

                            billingHelper.consume(new Purchase("inapp", pseudoReceipt.toString(), null));
                        } catch (Exception e) {
                            // Failures are printed and otherwise dropped; no state change event is
                            // fired.
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(GooglePlayPurchaseManager.this.activity, "Please wait...", Toast.LENGTH_SHORT).show();
                }
            });

            // The query result goes to restoreListener, which consumes and clears all
            // non-consumable purchases.
            billingHelper.queryInventoryAsync(restoreListener);
        }
    }

    @Override
    public final String getPrice(String sku) {
        // Returns null both for unknown skus and for seeded skus whose price has not arrived yet.
        return prices.get(sku);
    }

    @Override
    public void updatePrices(final List<String> iabSkus) {
        // querySkuDetails blocks, so the lookup runs on its own thread and gives the caller
        // nothing back; prices are updated in place when it finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                try {
                    final int r = billingHelper.querySkuDetails("inapp", inventory, iabSkus);
                    // A non-zero response code becomes an exception so the catch below treats it
                    // like a thrown error, leaving prices untouched.
                    if (r != 0) {
                        throw new IabException(r, "Error querying prices of items.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                // Unlike the inventory listener, this loop covers every sku passed in, even those
                // never seeded during setup.
                for (String sku : iabSkus) {
                    final SkuDetails details = inventory.getSkuDetails(sku);

                    if (details != null) {
                        prices.put(sku, details.getPrice());
                        priceDetails.put(sku, new Pair<Float, String>((float) details.getPriceAmount() / 1E06F, details.getPriceCurrency()));
                    }
                }
            }
        }).start();
    }

    @Override
    public final String getProviderName() {
        // Matches the "google" value passed with each analytics event in this class.
        return "google";
    }
}
