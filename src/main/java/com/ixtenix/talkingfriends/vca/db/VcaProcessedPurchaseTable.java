/*
 * Stores the last known purchase state for each order id in the processedpurchase table and reads
 * all of them back as a map. A state is saved as its enum ordinal and turned back into an enum
 * with PurchaseState.fromOrdinal. The database calls createTable once, when it creates the file.
 */
package com.ixtenix.talkingfriends.vca.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixtenix.talkingfriends.billing.PurchaseManager;

import java.util.HashMap;
import java.util.Map;

public class VcaProcessedPurchaseTable {
    
    private static final String TAG = VcaProcessedPurchaseTable.class.getName();

    private static final String[] columns = {
        "orderId",
        "purchaseState"
    };
    
    
    public void addOrUpdate(SQLiteDatabase db, String orderId,
            PurchaseManager.PurchaseState purchaseState) {

        ContentValues values = new ContentValues();
        
        values.put("orderId", orderId);
        // Only the ordinal is stored, so reordering the PurchaseState constants changes the
        // meaning of rows already saved.
        values.put("purchaseState", purchaseState.ordinal());

        // orderId is the primary key, so replace removes any row for the same order before
        // inserting, and the last call for an order wins. On failure replaceOrThrow throws an
        // SQLException rather than returning -1.
        db.replaceOrThrow(
                "processedpurchase",
                null,
                values);
        
        new StringBuilder("Purchase added/updated; ").append(orderId);
    }

    
    public static Map<String, PurchaseManager.PurchaseState> getPurchaseStates(SQLiteDatabase db) {
        
        // Stays null when the query gives no cursor or the table has no rows, so callers get null
        // rather than an empty map.
        Map<String, PurchaseManager.PurchaseState> result = null;
        
        Cursor cursor = db.query(
                "processedpurchase",
                columns,
                null,
                null,
                null,
                null,
                null);
        
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
    
                    // The indexes are looked up once, before the loop, and getColumnIndexOrThrow
                    // throws if a column is missing from the result.
                    int orderIdColumn = cursor.getColumnIndexOrThrow(
                            "orderId");

                    int purchaseStateColumn = cursor.getColumnIndexOrThrow(
                            "purchaseState");


                    result = new HashMap<String, PurchaseManager.PurchaseState>();
                    do {
                        String orderId = cursor.getString(orderIdColumn);

                        int purchaseStateOrdinal = cursor.getInt(purchaseStateColumn);
                        PurchaseManager.PurchaseState purchaseState =
                                PurchaseManager.PurchaseState.fromOrdinal(purchaseStateOrdinal);

                        result.put(orderId, purchaseState);
                    } while (cursor.moveToNext());

                }
                
            } finally {
                // Runs even if decoding a row throws, so the cursor is always released.
                cursor.close();
            }
        }
        
        return result;
    }
    
    
    static void createTable(SQLiteDatabase db) {
        
        db.execSQL(
                "CREATE TABLE processedpurchase (orderId TEXT PRIMARY KEY, purchaseState INTEGER NOT NULL)"
        );
    }
         
}
