/*
 * Keeps a local SQLite record of in-app orders and derives owned quantities from it.
 * updatePurchase writes the order into history, counts that product's orders now in the PURCHASED
 * state, and writes that count into purchased, deleting the row at zero; after each updatePurchase
 * the purchased row matches the recount rather than a running increment. The database is opened
 * writable in the constructor and stays open until close releases the helper. The query methods
 * return cursors that the caller must close before calling close.
 */
package com.ixtenix.talkingfriends.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixtenix.talkingfriends.billing.PurchaseManager.PurchaseState;

/**
 * In-app purchases on this device: the history of every order (table "history", _id = order id)
 * and the owned products with their quantity (table "purchased", _id = product id). Callers lock
 * PurchaseDatabase.class around each use.
 */
public class PurchaseDatabase {

    private final SQLiteOpenHelper helper;
    private final SQLiteDatabase db;

    public PurchaseDatabase(Context context) {
        // Version 1 of purchase.db. onUpgrade is empty, so a higher version number would leave the
        // existing tables as they are.
        helper = new SQLiteOpenHelper(context, "purchase.db", null, 1) {

            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE history (_id TEXT PRIMARY KEY, state INTEGER, productId TEXT, "
                        + "developerPayload TEXT, purchaseTime INTEGER)");
                db.execSQL("CREATE TABLE purchased (_id TEXT PRIMARY KEY, quantity INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Opening the database writable here runs onCreate on first use, so both tables exist
        // before any method runs.
        db = helper.getWritableDatabase();
    }

    /**
     * Records the order and recounts the product's purchased orders.
     *
     * @return the quantity now owned
     */
    public int updatePurchase(String orderId, String productId, PurchaseState state, long purchaseTime,
            String developerPayload) {
        ContentValues values = new ContentValues();
        values.put("_id", orderId);
        // The state is stored as its ordinal, so the order of the PurchaseState constants is part
        // of the stored format; readers turn it back with fromInt.
        values.put("state", state.ordinal());
        values.put("productId", productId);
        values.put("developerPayload", developerPayload);
        values.put("purchaseTime", purchaseTime);
        // replace inserts or overwrites by _id, so a repeated order id changes that order's state
        // instead of adding a row.
        db.replace("history", null, values);

        // Counts orders rather than summing quantities. Example: two PURCHASED orders for one
        // product give 2, and if one of them is later written as CANCELED the count drops to 1.
        Cursor cursor = db.query("history", new String[] { "_id" }, "productId=? AND state=?",
                new String[] { productId, String.valueOf(PurchaseState.PURCHASED.ordinal()) }, null, null, null);
        int quantity;
        try {
            quantity = cursor.getCount();
        } finally {
            cursor.close();
        }
        updatePurchasedItem(productId, quantity);
        return quantity;
    }

    /**
     * Same as updatePurchase; it returns the recounted quantity.
     */
    public int insert(String orderId, String productId, PurchaseState state, long purchaseTime,
            String developerPayload) {
        return updatePurchase(orderId, productId, state, purchaseTime, developerPayload);
    }

    /**
     * A quantity of 0 removes the product from the owned ones.
     */
    public void updatePurchasedItem(String productId, int quantity) {
        // Zero deletes the row, so queryAllPurchasedItems lists only products with a nonzero
        // quantity.
        if (quantity == 0) {
            db.delete("purchased", "_id=?", new String[] { productId });
        } else {
            ContentValues values = new ContentValues();
            values.put("_id", productId);
            values.put("quantity", quantity);
            db.replace("purchased", null, values);
        }
    }

    public Cursor queryAllPurchasedItems() {
        return db.query("purchased", null, null, null, null, null, null);
    }

    public Cursor queryAllPurchases() {
        return db.query("history", null, null, null, null, null, null);
    }

    public void close() {
        helper.close();
    }
}
