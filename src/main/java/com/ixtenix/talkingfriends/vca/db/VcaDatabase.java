/*
 * Sets up the vca.db database at schema version 2 and exposes one object for each of its four
 * tables. A new database gets all four tables from onCreate. The upgrade callback migrates only
 * the transaction table.
 */
package com.ixtenix.talkingfriends.vca.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixtenix.talkingfriends.db.DatabaseSupport;

public class VcaDatabase extends DatabaseSupport {

    private static final String TAG = VcaDatabase.class.getName();

    public final VcaTransactionTable transactionTable = new VcaTransactionTable();

    public final VcaReceiptTable receiptTable = new VcaReceiptTable();

    public final VcaStateTable stateTable;

    public final VcaProcessedPurchaseTable processedPurchaseTable;

    public VcaDatabase(Context context, String hashSalt) {
        super(context, "vca.db", 2);

        // The state table needs the hash salt passed to this constructor, so it is built here and
        // not in a field initializer.
        stateTable = new VcaStateTable(hashSalt);

        processedPurchaseTable = new VcaProcessedPurchaseTable();
    }


    @Override
    public void onCreate(SQLiteDatabase db) {

        transactionTable.createTable(db);

        receiptTable.createTable(db);

        stateTable.createTable(db);

        VcaProcessedPurchaseTable.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only the transaction table has an upgrade step, so the other three tables keep their
        // schema across version changes.
        transactionTable.upgradeTable(db, oldVersion, newVersion);
    }

}
