package com.ixtenix.talkingfriends.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * An app database; each piece of work runs through {@link #execute} in one transaction.
 */
public abstract class DatabaseSupport extends SQLiteOpenHelper {

	public DatabaseSupport(Context context, String name, int version) {
		super(context, name, null, version);
	}

	/**
	 * Runs the callback on the writable database in one transaction: committed when it returns,
	 * rolled back when it throws.
	 */
	public synchronized <T> T execute(DatabaseCallback<T> callback) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			T result = callback.execute(db);
			db.setTransactionSuccessful();
			return result;
		} finally {
			db.endTransaction();
		}
	}
}
