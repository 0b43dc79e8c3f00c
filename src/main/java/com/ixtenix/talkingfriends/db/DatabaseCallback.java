/*
 * Single-method callback that runs against an open SQLiteDatabase and returns a typed result.
 */
package com.ixtenix.talkingfriends.db;

import android.database.sqlite.SQLiteDatabase;


public interface DatabaseCallback<T> {

	public T execute(SQLiteDatabase db);

}
