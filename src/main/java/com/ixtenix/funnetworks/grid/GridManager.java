package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "more apps" grid of the game. GridSetup and GridChecker fetch the grid response (a JSON
 * object) from FunNetworks.buildUrl and keep it here: whole as the data blob "jsonResponse", the
 * values named in BLOBS as data blobs of those names, and every other string, boolean or number
 * in the "prefs" preferences under its own name. The readers below and in the app read it there.
 */
public class GridManager {

    public static final String TAG = GridManager.class.getName();

    /** Milliseconds between grid downloads; a debug setting changes it. */
    public static long GRID_CHECK_INTERVAL = 86400000L;

    private static final List<String> BLOBS = Arrays.asList("gridData", "grid.addOnList", "grid.addOnListH", "videoLists");

    private static boolean newsDisabled;
    private static GridManager instance;

    public interface OnGridReadyCallback {
        void onGridReady();
    }

    public class GridSettings {
        public boolean isButtonVisible() {
            return setup.isGridAvailable();
        }
    }

    protected final Activity activity;
    protected final int gridButtonViewId;
    protected final Context initArgument;
    protected final OnGridReadyCallback onGridReadyCallback;
    private final GridSetup setup;
    private final GridSettings gridSettings = new GridSettings();

    /**
     * @param gridButtonViewId the ImageView that shows the grid button image
     * @param onGridReadyCallback told on the UI thread after each grid check, or null
     */
    public GridManager(Activity activity, int gridButtonViewId, OnGridReadyCallback onGridReadyCallback) {
        this.activity = activity;
        this.gridButtonViewId = gridButtonViewId;
        this.initArgument = activity;
        this.onGridReadyCallback = onGridReadyCallback;
        this.setup = new GridSetup(this);
        instance = this;
    }

    /**
     * Shows the grid button from the kept grid, after fetching a new grid when one is due or forced.
     */
    public void checkGrid(boolean forced) {
        setup.checkGrid(forced);
    }

    public GridSettings getGridSettings() {
        return gridSettings;
    }

    /**
     * @return the URL of a newer version of the app that the grid names, null if there is none
     */
    public String getUpdateUrl(boolean open) {
        return activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("updateUrl", null);
    }

    /**
     * Reads the flags of the kept response that the static readers answer from.
     */
    public static void init(Context context) {
        newsDisabled = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("newsDisabled", false);
    }

    void store(JSONObject response) throws IOException, JSONException {
        Util.storeData(activity, "jsonResponse", response.toString());
        SharedPreferences.Editor editor = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
        for (Iterator<String> keys = response.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = response.get(key);
            if (BLOBS.contains(key)) {
                Util.storeData(activity, key, value.toString());
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                editor.putFloat(key, ((Double) value).floatValue());
            }
        }
        editor.putInt("gridDataVersion", Util.getVersionCode(activity));
        editor.commit();
    }

    /**
     * @return the kept grid (a JSON array of app groups), null if there is none
     */
    public static String getGridData(Context context) {
        try {
            return Util.readData(context, "gridData");
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean isNewsDisabled() {
        return newsDisabled;
    }

    /**
     * After the grid page closes; with checkGrid the grid is checked again (fetched if due).
     */
    public static void onGridHidden(Activity activity, boolean checkGrid) {
        if (checkGrid && instance != null) {
            instance.checkGrid(false);
        }
    }

    public static String getGridUrl(Activity activity) {
        return getUrl(activity, "gridUrl");
    }

    public static String getSecondaryGridUrl(Activity activity) {
        return getUrl(activity, "secondaryGridUrl");
    }

    private static String getUrl(Activity activity, String key) {
        String url = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(key, null);
        return url != null ? FunNetworks.resolveUrlForContext(url, activity) : null;
    }

    /**
     * A text of the grid response ("texts": {section: {key: text}}), the section's "default" text
     * when it has no such key, "" when there is neither; formatted with formatArgs when given.
     */
    public static String getText(Context context, String section, String key, Object... formatArgs) {
        String text = "";
        try {
            JSONObject texts = new JSONObject(Util.readData(context, "jsonResponse")).getJSONObject("texts").getJSONObject(section);
            text = texts.optString(key, texts.optString("default", ""));
        } catch (Exception e) {
        }
        return formatArgs.length > 0 ? String.format(text, formatArgs) : text;
    }
}
