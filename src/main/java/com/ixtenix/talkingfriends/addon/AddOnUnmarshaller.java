/*
 * Rebuilds the add-on catalogue from locally stored JSON. Each public load method wraps its parser
 * and turns any exception into null. Null therefore means nothing was stored or the top-level
 * array was unreadable, while an empty collection means the array held no usable entries. Add-ons
 * are linked to category objects by id, so loadCategories must run first and its map must be
 * passed to loadAddOns. Within an array, an element that fails to parse is skipped and the
 * remaining elements are still read.
 */
package com.ixtenix.talkingfriends.addon;

import android.content.Context;

import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddOnUnmarshaller {

    private static final String TAG = AddOnUnmarshaller.class.getName();

    /**
     * Returns null when no category list is stored or when parsing the top-level array throws.
     */
    public static LinkedHashMap<String, AddOnCategory> loadCategories(Context context) {
        try {
            return parseCategories(context);
        } catch (final Exception e) {
            return null;
        }
    }

    public static LinkedHashMap<String, AddOn> loadAddOns(Context context,
            Map<String, AddOnCategory> categoryMap) {
        try {
            // A null category map short-circuits to null without reading any add-on data.
            return categoryMap == null ? null : parseAddOns(context, categoryMap);
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Returns null when no withdrawn list is stored or when it is not a JSON array.
     */
    public static LinkedHashSet<String> loadWithdrawn(Context context) {
        try {
            return parseWithdrawn(context);
        } catch (final Exception e) {
            return null;
        }
    }

    private static LinkedHashMap<String, AddOnCategory> parseCategories(Context context)
            throws Exception {
        // Categories and the withdrawn list come from the "prefs" SharedPreferences, while add-ons
        // come from Util.readData.
        final String str = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(
                "grid.addOnCategoryList", null);
        if (str == null) {
            return null;
        }

        // A malformed top-level array throws here, and loadCategories turns that into null.
        final JSONArray jArr = new JSONArray(str);
        final LinkedHashMap<String, AddOnCategory> categoryMap = new LinkedHashMap<String, AddOnCategory>();
        // Each element needs all seven keys with usable types; a failure on any of them drops only
        // that element, through the inner catch.
        for (int i = 0; i < jArr.length(); i++) {
            try {
                final JSONObject jo = jArr.getJSONObject(i);
                final String id = jo.getString("categoryId");
                final String folder = jo.getString("categoryFolder");
                final String description = jo.getString("description");
                final boolean hidden = jo.getBoolean("hidden");
                final String iconUrl = jo.getString("iconUrl");
                final int position = jo.getInt("position");
                final boolean showInList = jo.getBoolean("showIndexList");
                final AddOnCategory category = new AddOnCategory(id, folder, description, hidden,
                        iconUrl, position, showInList);
                // For a duplicate categoryId the later entry replaces the earlier one, but
                // LinkedHashMap keeps the key at the earlier entry's position in iteration order.
                final AddOnCategory prevCategory = categoryMap.put(id, category);
                if (prevCategory != null) {
                    new StringBuilder("Overriding existing category ").append(prevCategory).append(" with ")
                            .append(category);
                }
            } catch (final Exception e) {
                new StringBuilder("Cannot unmarshall category #").append(i);
            }
        }
        return categoryMap;
    }

    private static LinkedHashMap<String, AddOn> parseAddOns(Context context,
            Map<String, AddOnCategory> categoryMap) throws Exception {
        String str = null;
        try {
            // An IOException from readData is swallowed and leaves str null, so the method returns
            // null.
            str = Util.readData(context, "grid.addOnList");
        } catch (final IOException e) {
        }
        if (str == null) {
            return null;
        }

        // Add-ons are built fresh on each call, so their state starts at NOT_BOUGHT whatever
        // earlier instances held.
        final JSONArray jArr = new JSONArray(str);
        final LinkedHashMap<String, AddOn> addOnMap = new LinkedHashMap<String, AddOn>();
        for (int i = 0; i < jArr.length(); i++) {
            try {
                final JSONObject jo = jArr.getJSONObject(i);
                final String id = jo.getString("addOnId");
                final String animationFolder = jo.getString("animationFolder");
                final String animationUrls = jo.getString("animationUrls");
                final int buyAgainDiscount = jo.getInt("buyAgainDiscount");

                // If reading the categories or conflictClasses array throws, the whole add-on
                // element is skipped by the outer catch.
                final String[] categoryIds = RESTClient.getStringArray(jo, "categories", false);

                final Map<String, AddOnCategory> categoryMap2 = new LinkedHashMap<String,
                        AddOnCategory>(categoryIds.length);
                // Category ids missing from the loaded map are dropped; the add-on keeps only the
                // categories that resolve, in the order listed.
                for (final String categoryId : categoryIds) {
                    final AddOnCategory category = categoryMap.get(categoryId);
                    if (category == null) {
                        new StringBuilder("Category ").append(categoryId).append(" does not exist");
                    } else {
                        categoryMap2.put(categoryId, category);
                    }
                }
                // An add-on with no resolvable category is still built and stored, with an empty
                // category map.
                if (categoryMap2.isEmpty()) {
                    new StringBuilder("Add-on '").append(id).append("' does not have a category");
                }

                final String[] conflictClasseNames = RESTClient.getStringArray(jo, "conflictClasses", false);
                // Duplicate conflict class names collapse to one entry, keeping first-seen order.
                final Set<String> conflictClasses = new LinkedHashSet<String>(Arrays.asList(conflictClasseNames));
                final String description = jo.getString("description");
                final String iconFolder = jo.getString("iconFolder");
                final String iconUrl = jo.getString("iconUrl");
                final String onClickUrl = jo.getString("onClickUrl");
                final int position = jo.getInt("position");
                final String previewFolder = jo.getString("previewFolder");
                final String previewOffUrl = jo.getString("previewOffUrl");
                final String previewOnUrl = jo.getString("previewOnUrl");
                final String thumbnailUrl = jo.getString("thumbnailUrl");
                final int price = jo.getInt("price");
                final int returnDiscount = jo.getInt("returnDiscount");
                final int z = jo.getInt("z");
                // optional args below
                final String backgrounds = jo.has("backgrounds") ? jo.getString("backgrounds") : null;
                final String compatibleCharacters = jo.has("compatibleCharacters") ? jo.getString("compatibleCharacters") : null;
                final String vopt = jo.has("vopt") ? jo.getString("vopt") : null;
                final String iapId = jo.has("iapId") ? jo.getString("iapId") : null;
                final String iapPrice = jo.has("iapPrice") ? jo.getString("iapPrice") : null;
                final String onClickDialogTitle = jo.has("onClickDialogTitle") ? jo.getString("onClickDialogTitle") : null;
                final String onClickDialogText = jo.has("onClickDialogText") ? jo.getString("onClickDialogText") : null;
                final String onClickDialogIcon = jo.has("onClickDialogIcon") ? jo.getString("onClickDialogIcon") : null;

                // categoryMap2 holds the AddOnCategory instances from the input map rather than
                // copies, so all add-ons in a category share the same object.
                final AddOn addOn = new AddOn(id, animationFolder, animationUrls,
                        buyAgainDiscount, categoryMap2, conflictClasses, description, iconFolder,
                        iconUrl, onClickUrl, onClickDialogTitle, onClickDialogText, onClickDialogIcon,
                        position, previewFolder, previewOffUrl, previewOnUrl, thumbnailUrl, price,
                        returnDiscount, z, backgrounds, compatibleCharacters, vopt,
                        iapId, iapPrice);
                // For a duplicate addOnId the later add-on replaces the earlier one, and the key
                // keeps the earlier entry's position.
                final AddOn prevAddOn = addOnMap.put(id, addOn);
                if (prevAddOn != null) {
                    new StringBuilder("Overriding existing add-on ").append(prevAddOn).append(" with ").append(addOn);
                }
            } catch (final Exception e) {
                new StringBuilder("Cannot unmarshall add-on #").append(i);
            }
        }

        return addOnMap;
    }

    /**
     * Reads the withdrawn ids from prefs as a JSON array of strings; an unreadable element is
     * skipped, and repeated ids collapse to one, keeping first-seen order.
     */
    private static LinkedHashSet<String> parseWithdrawn(Context context) throws Exception {
        final String str = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(
                "addonWithdrawnList", null);
        if (str == null) {
            return null;
        }

        final LinkedHashSet<String> addOnSet = new LinkedHashSet<String>();
        final JSONArray idArr = new JSONArray(str);
        for (int i = 0; i < idArr.length(); i++) {
            try {
                addOnSet.add(idArr.getString(i));
            } catch (final Exception e) {
                new StringBuilder("Cannot unmarshall withdrawn #").append(i);
            }
        }
        return addOnSet;
    }

}
