/*
 * Saves the VCA account as Gson JSON under the key "account" and the add-on stock as comma-joined
 * text under "stock", in a KeyValueHashTable named "state" that is given the hash salt. The reads
 * return a Pair made of the decoded value and the Boolean that getValue returns with the string.
 * Before Gson parses a stored account, getAccount rewrites the older single-letter-key layout into
 * named fields.
 */
package com.ixtenix.talkingfriends.vca.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ixtenix.talkingfriends.db.KeyValueHashTable;
import com.ixtenix.talkingfriends.vca.AddOnStock;
import com.ixtenix.talkingfriends.vca.VcaAccount;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Saves VCA account and add-on stock.
 *
 */
public class VcaStateTable extends KeyValueHashTable {

    private static final String TAG = VcaStateTable.class.getName();


    public VcaStateTable(String hashSalt) {
        super("state", hashSalt);
    }


    /**
     * Saves this VCA account.
     *
     * @param db database
     * @param vcaAccount VCA account
     */
    public void putAccount(SQLiteDatabase db, VcaAccount vcaAccount) {

        Gson gson = new Gson();
        String gsonAccount = gson.toJson(vcaAccount);

        // Throws IllegalArgumentException if Gson produced an empty string, so an empty value is
        // never written under "account".
        Assert.hasText(gsonAccount);

        put(db, "account", gsonAccount);

        new StringBuilder("VCA account saved; ").append(vcaAccount);
    }

    
    /**
     * Saves add-on stock.
     *
     * @param db database
     * @param addOnStock add-on stock
     */
    public void putStock(SQLiteDatabase db, AddOnStock addOnStock) {

        // Joins the stock's entries with commas. An entry that itself contains a comma would come
        // back from getStock as several tokens.
        String stock = StringUtils.collectionToCommaDelimitedString(addOnStock);

        put(db, "stock", stock);

        new StringBuilder("Add-on stock saved; ").append(addOnStock);
    }


    /**
     * @return
     *      Value is null,
     *      if account doesn't exist yet.
     */
    public final Pair<VcaAccount, Boolean> getAccount(SQLiteDatabase db, boolean hasErrorRecovery) {

        Pair<VcaAccount, Boolean> result = null;

        // hasErrorRecovery is passed straight to the base class. A null pair means nothing is
        // stored under "account".
        Pair<String, Boolean> pair = getValue(
                db, "account", hasErrorRecovery);

        if (pair != null) {
            String gsonAccount = pair.first;

            // Older format stored the fields under single-letter keys
            try {
                JSONObject jsonAccount = new JSONObject(gsonAccount);
                // A key "a" marks the old layout. Keys a through e are copied to balance,
                // totalPurchased, facebookLikeRewarded, newsletterRewarded and pushRewarded, and
                // the short keys stay in the JSON. If "a" is present but, say, "b" is missing,
                // getInt throws JSONException, and the untouched stored string goes to Gson
                // instead.
                if (jsonAccount.has("a")) {
                    jsonAccount.put("balance",
                               jsonAccount.getInt("a"));
                    jsonAccount.put("totalPurchased",
                            jsonAccount.getInt("b"));
                    jsonAccount.put("facebookLikeRewarded",
                            jsonAccount.getBoolean("c"));
                    jsonAccount.put("newsletterRewarded",
                            jsonAccount.getBoolean("d"));
                    jsonAccount.put("pushRewarded",
                            jsonAccount.getBoolean("e"));
                    gsonAccount = jsonAccount.toString();
                }
            } catch (JSONException e) {
                // ignored
            }

            VcaAccount vcaAccount;
            try {
                Gson gson = new Gson();
                // By default Gson ignores JSON properties that have no matching field, so the
                // leftover short keys do not stop parsing.
                vcaAccount = gson.fromJson(gsonAccount, VcaAccount.class);

            } catch (JsonSyntaxException e) {
                // Malformed JSON gives the same null as a missing account, and the Boolean from
                // getValue is dropped.
                return null;
            }

            result = new Pair<VcaAccount, Boolean>(vcaAccount, pair.second);
        }

        return result;
    }

    
    /**
     * @return
     *      Value is null,
     *      if stock doesn't exist yet.
     */
    public final Pair<AddOnStock, Boolean> getStock(SQLiteDatabase db, boolean hasErrorRecovery) {

        Pair<AddOnStock, Boolean> result = null;

        Pair<String, Boolean> pair = getValue(
                db, "stock", hasErrorRecovery);

        if (pair != null) {
            String stock = pair.first;

            // Spring splits the stored text at each comma, so "x,y" becomes the two tokens "x" and
            // "y" for the AddOnStock constructor.
            String[] tokenArray = StringUtils.commaDelimitedListToStringArray(stock);

            AddOnStock addOnStock = new AddOnStock(tokenArray);

            result = new Pair<AddOnStock, Boolean>(addOnStock, pair.second);
        }

        return result;
    }

}
