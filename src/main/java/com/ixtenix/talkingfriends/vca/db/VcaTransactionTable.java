/*
 * Records each VCA transaction as a row holding vcaId, type, price, the balance after it, and a
 * timestamp. add inserts a row and sets the generated id on the object, getAll reads every row
 * back, and deleteAll clears the table. createTable builds the version 2 schema for a new
 * database. upgradeTable adds the balance column to a table created at version 1.
 */
package com.ixtenix.talkingfriends.vca.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixtenix.talkingfriends.vca.VcaTransaction;

import java.util.LinkedList;
import java.util.List;

import org.springframework.util.Assert;

public class VcaTransactionTable {
    
    private static final String TAG = VcaTransactionTable.class.getName();
    
    
    private static final String[] columns = {
        "_id",
        "vcaId",
        "type",
        "price",
        "balance",
        "timestamp"
    };


    public void add(SQLiteDatabase db, final VcaTransaction vcaTransaction) {

        Assert.notNull(vcaTransaction, "transaction must not be null");
        // Only transactions that have not been saved yet are accepted. Spring's Assert throws
        // IllegalArgumentException for a null transaction or one that already has an id.
        Assert.isTrue(vcaTransaction.getId() == null,
                "transaction.id must be null");

        String vcaId = vcaTransaction.getVcaId();
        String type = vcaTransaction.getType();
        int price = vcaTransaction.getPrice();
        int balance = vcaTransaction.getBalance();
        long timestamp = vcaTransaction.getTimestamp();

        ContentValues values = new ContentValues();
        values.put("vcaId", vcaId);
        values.put("type", type);
        values.put("price", price);
        values.put("balance", balance);
        values.put("timestamp", timestamp);

        long id = db.insert(
                "vcatransaction",
                null,
                values
        );
        
        // insert returns -1 instead of throwing, and then the transaction's id stays null.
        if (id == -1) {
            new StringBuilder("New transaction cannot be added; ").append(vcaTransaction);
            
        } else {
            vcaTransaction.setId(id);
            
            new StringBuilder("New transaction added; ").append(vcaTransaction);
        }
    }

    
    /**
     * Get all transactions, ordering is undefined.
     */
    public static List<VcaTransaction> getAll(SQLiteDatabase db) {

        // Null, not an empty list, when the query gives no cursor or the table has no rows.
        List<VcaTransaction> result = null;

        Cursor c = db.query(
                "vcatransaction",
                columns, null, null, null, null, null);

        if (c == null) {
            result = null;

        } else {
            try {
                if (! c.moveToFirst()) {
                    result = null;

                } else {

                    int idColumn = c.getColumnIndexOrThrow(
                            "_id");

                    int vcaIdColumn = c.getColumnIndexOrThrow(
                            "vcaId");

                    int typeColumn = c.getColumnIndexOrThrow(
                            "type");

                    int priceColumn = c.getColumnIndexOrThrow(
                            "price");

                    int balanceColumn = c.getColumnIndexOrThrow(
                            "balance");

                    int timestampColumn = c.getColumnIndexOrThrow(
                            "timestamp");

                    result = new LinkedList<VcaTransaction>();

                    do {
                        long id = c.getLong(idColumn);
                        String vcaId = c.getString(vcaIdColumn);
                        String type = c.getString(typeColumn);
                        int price = c.getInt(priceColumn);
                        Integer balance;
                        // Rows created before the version 2 upgrade have balance NULL. isNull
                        // keeps that apart from a real balance of 0, which getInt could not do.
                        if (c.isNull(balanceColumn)) {
                            balance = null;
                        } else {
                            balance = c.getInt(balanceColumn);
                        }
                        long timestamp = c.getLong(timestampColumn);
                        
                        result.add(new VcaTransaction(id, vcaId, type, price, balance, timestamp));

                    } while (c.moveToNext());
                }

            } finally {
                c.close();
            }
        }

        return result;
    }

    
    public void deleteAll(SQLiteDatabase db) {

        db.delete(
                "vcatransaction",
                null, null);
    }


    public void createTable(SQLiteDatabase db) {

        // A new database gets balance as NOT NULL, but an upgraded one gets a nullable column from
        // upgradeTable. Both shapes can exist, and getAll handles both.
        db.execSQL(
                "CREATE TABLE vcatransaction (_id INTEGER PRIMARY KEY AUTOINCREMENT, vcaId TEXT NOT NULL, type TEXT NOT NULL, price INTEGER NOT NULL, balance INTEGER NOT NULL, timestamp LONG NOT NULL)"
        );
    }
    

    public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        
        // This is the only migration step. It runs when the old version is 1 and the new one is
        // higher, e.g. 1 to 2. Calls with oldVersion 2 or higher do nothing.
        if (oldVersion == 1 && newVersion > 1) {
            new StringBuilder("Upgrading DB table vcatransaction from version ").append(oldVersion)
                    .append(" to ").append(newVersion);
                      
            // SQLite fills the new column with NULL in every existing row, because it has no
            // default value.
            db.execSQL(
                    "ALTER TABLE vcatransaction ADD COLUMN balance INTEGER");
        }
    }
}
