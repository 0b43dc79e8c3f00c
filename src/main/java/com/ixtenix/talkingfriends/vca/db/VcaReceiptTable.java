/*
 * Keeps raw receipt strings in the receipt table under autoincrement ids. add inserts one receipt
 * and writes the new row id back onto the object. getAll rebuilds every stored receipt, and
 * deleteAll empties the table.
 */
package com.ixtenix.talkingfriends.vca.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixtenix.talkingfriends.vca.VcaReceipt;

import java.util.LinkedList;
import java.util.List;

import org.springframework.util.Assert;

public class VcaReceiptTable {

    private static final String TAG = VcaReceiptTable.class.getName();


    private static final String[] columns = {
        "_id",
        "receiptData"
    };


    public void add(SQLiteDatabase db, VcaReceipt receipt) {

        Assert.notNull(receipt, "receipt must not be null");
        // Only receipts that have not been stored yet may be added. Spring's Assert throws
        // IllegalArgumentException for a null receipt or one that already has an id.
        Assert.isTrue(receipt.id == null, "receipt.id must be null");

        ContentValues values = new ContentValues();
        values.put("receiptData", receipt.receiptData);

        long id = db.insert(
                "receipt",
                null,
                values
        );

        // insert reports failure with -1 instead of throwing. The receipt's id then stays null, so
        // the same object passes the check above if it is added again.
        if (id == -1) {
            new StringBuilder("New receipt cannot be added; ").append(receipt);

        } else {
            receipt.setId(id);

            new StringBuilder("New receipt added; ").append(receipt);
        }
    }


    /**
     * Get all receipts, ordering is undefined.
     */
    public static List<VcaReceipt> getAll(SQLiteDatabase db) {

        // Null, not an empty list, when there is no cursor or the table is empty.
        List<VcaReceipt> result = null;

        Cursor cursor = db.query(
                "receipt",
                columns, null, null, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {

                    int idColumn = cursor.getColumnIndexOrThrow(
                            "_id");

                    int receiptDataColumn = cursor.getColumnIndexOrThrow(
                            "receiptData");


                    result = new LinkedList<VcaReceipt>();

                    do {
                        long id = cursor.getLong(idColumn);
                        String receiptData = cursor.getString(receiptDataColumn);

                        // Each receipt is rebuilt with its stored row id, so the returned objects
                        // are the ones deleteAll would remove.
                        result.add(new VcaReceipt(id, receiptData));

                    } while (cursor.moveToNext());
                }

            } finally {
                cursor.close();
            }
        }

        return result;
    }


    public void deleteAll(SQLiteDatabase db) {

        // A null where clause deletes every row. With AUTOINCREMENT, SQLite does not reuse the ids
        // of deleted rows for later inserts.
        db.delete(
                "receipt",
                null, null);
    }


    public void createTable(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE receipt (_id INTEGER PRIMARY KEY AUTOINCREMENT, receiptData TEXT NOT NULL)");
    }
}
