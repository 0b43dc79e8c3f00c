/*
 * Database callback that reads the purchase states kept in the helper's processed purchase table,
 * using the SQLiteDatabase handed to execute.
 */
package com.ixtenix.talkingfriends.vca;

import android.database.sqlite.SQLiteDatabase;

import com.ixtenix.talkingfriends.db.DatabaseCallback;

final class VcaSaveStateHelper$11 implements DatabaseCallback {

	VcaSaveStateHelper$11(VcaSaveStateHelper vcaSaveStateHelper) {
		this.helper = vcaSaveStateHelper;
	}

	@Override
	public final Object execute(SQLiteDatabase db) {
	  return helper.database.processedPurchaseTable.getPurchaseStates(db);
	}

	final VcaSaveStateHelper helper;
	
}
