/*
 * Checks that VcaDatabase.execute keeps no partial work from a callback that throws. An insert
 * followed by an exception is not kept, while a later callback's insert is. The exception must
 * reach the caller, and a third callback counts the rows, expecting only the insert that finished.
 */
package com.ixtenix.talkingfriends.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;

import com.ixtenix.talkingfriends.vca.VcaTransaction;
import com.ixtenix.talkingfriends.vca.db.VcaDatabase;
import com.ixtenix.talkingfriends.vca.db.VcaTransactionTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseSupportTest {

    @Test
    public void aFailedCallbackLeavesNothingBehind() {
        final VcaDatabase database = new VcaDatabase(RuntimeEnvironment.getApplication(), "salt");
        try {
            database.execute(new DatabaseCallback<Object>() {
                @Override
                public Object execute(SQLiteDatabase db) {
                    database.transactionTable.add(db, new VcaTransaction("coins", "buy", 10, 90));
                    // The exception is thrown after the row is added, so the row is gone only if
                    // the callback's work is rolled back.
                    throw new IllegalStateException("failed after the insert");
                }
            });
            // Reached only if execute swallowed the exception.
            fail();
        } catch (IllegalStateException expected) {
        }
        database.execute(new DatabaseCallback<Object>() {
            @Override
            public Object execute(SQLiteDatabase db) {
                database.transactionTable.add(db, new VcaTransaction("coins", "buy", 20, 80));
                return null;
            }
        });

        int count = database.execute(new DatabaseCallback<Integer>() {
            @Override
            public Integer execute(SQLiteDatabase db) {
                return VcaTransactionTable.getAll(db).size();
            }
        });
        // Only the 20-coin row remains; had the first insert been kept, the count would be 2.
        assertEquals(1, count);
        database.close();
    }
}
