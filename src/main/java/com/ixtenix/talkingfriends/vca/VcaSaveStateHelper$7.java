/*
 * Database callback that reads the saved account from the helper's state table using the flag
 * given at construction; postGetAccount passes true and casts the result to an account-and-Boolean
 * pair.
 */
package com.ixtenix.talkingfriends.vca;

import android.database.sqlite.SQLiteDatabase;

import com.ixtenix.talkingfriends.db.DatabaseCallback;

final class VcaSaveStateHelper$7 implements DatabaseCallback {

	VcaSaveStateHelper$7(VcaSaveStateHelper vcaSaveStateHelper, boolean preferClient) {
		this.helper = vcaSaveStateHelper;
		this.flag = preferClient;
	}

	@Override
	public final Object execute(SQLiteDatabase db) {
	  return helper.database.stateTable.getAccount(db, flag);
	}

	final VcaSaveStateHelper helper;
	final boolean flag;
	
}
