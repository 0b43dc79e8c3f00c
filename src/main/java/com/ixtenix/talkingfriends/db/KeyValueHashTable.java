/*
 * Stores string values by key in a named SQLite table, next to a salted digest used to detect
 * values altered outside put. createTable must run first. put writes the value and digest, and
 * getValue reads one row and can recompute the digest to report a validity flag.
 */
package com.ixtenix.talkingfriends.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.ixtenix.util.Util;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Key value table.
 */

public class KeyValueHashTable {

	/**
	 * Projection for getValue; only "value" and "redherring" are read back.
	 */
	private static final String[] COLUMNS = { "key", "value", "redherring" };

	private final String tableName;

	private final String salt;

	public KeyValueHashTable(String tableName, String salt) {
		this.tableName = tableName;
		this.salt = salt;
	}

	public final void put(SQLiteDatabase db, String key, String val) {
		String hash = null;
		// Null or whitespace-only values get a null digest, which getValue accepts without
		// comparing.
		if (StringUtils.hasText(val)) {
			hash = Util.sha1Hex(val + salt);
		}

		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", val);
		values.put("redherring", hash);

		// Because key is the primary key, writing an existing key replaces its row instead of
		// adding a duplicate.
		db.replaceOrThrow(tableName, null, values);
	}

	/**
	 * Returns null when the cursor is null or no row matches, otherwise a pair of the value and a
	 * flag: null if checkHash is false, true for a blank value, otherwise whether the digest of
	 * value plus salt equals the stored column.
	 */
	public final Pair<String, Boolean> getValue(SQLiteDatabase db, String key, boolean checkHash) {
		Pair<String, Boolean> vh = null;
		Cursor cursor = db.query(tableName, COLUMNS, "key=?", new String[] { key }, null, null, null);
		if (cursor != null) {
			try {
				if (!cursor.moveToFirst()) {
					// empty set
					return vh;
				}

				// Throws IllegalStateException if the key matched several rows; the cursor is
				// still closed by the finally block.
				Assert.state(cursor.isLast(), "More than one row found");

				String value = cursor.getString(cursor.getColumnIndexOrThrow("value"));

				Boolean valid = null;
				if (checkHash) {
					if (!StringUtils.hasText(value)) {
						// null string, null hash
						valid = true;

					} else {
						String hash = cursor.getString(cursor.getColumnIndexOrThrow("redherring"));
						String valueHex = Util.sha1Hex(value + salt);
						valid = valueHex.equals(hash);
					}
				}

				vh = new Pair<String, Boolean>(value, valid);
			} finally {
				cursor.close();
			}
		}
		return vh;
	}

	/**
	 * <br/>
	 * Table prototype:<br/>
	 * 
	 * <table border="1">
	 * <tr>
	 * <th>key</th>
	 * <th>value</th>
	 * <th>redherring</th>
	 * </tr>
	 * <tr>
	 * <td>String</td>
	 * <td>String</td>
	 * <td>String</td>
	 * </tr>
	 * </table>
	 * 
	 * @param db
	 *            Database
	 */
	public void createTable(SQLiteDatabase db) {
		// The key column is the PRIMARY KEY that replaceOrThrow in put relies on to overwrite.
		db.execSQL("CREATE TABLE " + tableName + " (" + "key STRING PRIMARY KEY, "
				+ "value TEXT, " + "redherring TEXT)");
	}

}
