/*
 * Manages the grid button image for the running app. The constructor discards stored grid data
 * that was saved under a different app version code. checkGrid starts a single GridChecker.
 * showGridButton picks an image URL from the stored grid JSON, loads the image from cache or
 * downloads it, and then on the UI thread sets the button image, updates gridReady and
 * gridFilePath, and fires the manager's ready callback. isGridAvailable combines gridReady with
 * GridManager's stored grid data, and all storage, preferences and views come through the
 * GridManager's activity.
 */
package com.ixtenix.funnetworks.grid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.push.PushNotifications;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridSetup {

    protected GridManager manager;
    protected SharedPreferences prefs;
    /**
     * Written on the calling thread in showGridButton and read in the posted runnable; null when
     * no URL was found or the image could not be cached.
     */
    private Drawable gridDrawable;
    /**
     * Set once by checkGrid; while it is non-null, further checkGrid calls do nothing.
     */
    protected GridChecker checker;
    /**
     * True after a posted runnable found a non-null image; the exception path resets it to false.
     */
    private boolean gridReady;
    /**
     * Absolute path of the cached image file in the app's private files directory, or null
     * whenever gridReady is false.
     */
    private String gridFilePath;

    public GridSetup(GridManager manager) {
        this.gridReady = false;
        this.manager = manager;
        // The same "prefs" file holds lastGridDownload, lastConnectivityWasWifi, updateUrl and the
        // "shown" flag that the news helper writes.
        this.prefs = this.manager.activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // check if grid data is old
        if (Util.hasData(this.manager.activity, "gridData")
                && this.prefs.getInt("gridDataVersion", 1) != Util.getVersionCode(this.manager.activity)) {
    		new StringBuilder().append("Old Grid data version ")
    				.append(this.prefs.getInt("gridDataVersion", 1))
    				.append(" detected. Clearing...");
    		
            // Reached when grid data exists and its recorded version, read as 1 when absent,
            // differs from the app's version code; for example, data saved under code 12 in an app
            // now at 13. Push registration is redone with the true flag before the stale data is
            // removed.
            PushNotifications.reRegister(manager.activity, true);
            
            SharedPreferences.Editor editor = this.prefs.edit();
            // remove if update data exists
            if (this.prefs.contains("updateUrl")) {
                editor.remove("updateUrl");
            }
            // commit writes synchronously, so updateUrl is gone before the grid data file is
            // deleted.
            editor.commit();
            // delete old grid data
            Util.removeData(this.manager.activity, "gridData");
        }
    }

    /**
     * Reads "gridData" as an array of groups whose "appGroupItems" entries carry friendId and
     * gridButtonUrl, and scans every item; a later match on this app's package name overwrites an
     * earlier one. With no match it falls back to the first item of the first group, and that
     * fallback throws JSONException if the item is missing. Returns null when the data can't be
     * read or the array is empty.
     */
    private String findGridButtonUrl() throws JSONException {
        // load from internal storage
        JSONArray appGroups;

        String data = null;
        try {
            // An IOException is swallowed, leaving data null so the method returns null.
            data = Util.readData(manager.activity, "gridData");
        } catch (IOException e) {
            // an exception here may cause data to be null
        }
        String gridButtonUrl = null;
        if (data != null) {
            // find current applications right url
            appGroups = new JSONArray(data);
            if (appGroups.length() != 0) {
                JSONArray tempItems;
                for (int i = 0; i < appGroups.length(); i++) {
                    // A malformed group or item is skipped and the scan continues with the next
                    // one.
                    try {
                        tempItems = RESTClient
                                .getJSONArray(appGroups.getJSONObject(i), "appGroupItems");
                        for (int j = 0; j < tempItems.length(); j++) {
                            try {
                                JSONObject temp = tempItems.getJSONObject(j);
                                String friendId = temp.getString("friendId");
                                if (manager.activity.getPackageName().equals(friendId)) {
                                    // we found this game
                                    gridButtonUrl = temp.getString("gridButtonUrl");
                                }
                            } catch (Exception ignore) {
                            }
                        }
                    } catch (Exception ignore) {
                    }
                }
                // Fallback: the first item of the first group stands in when this app is not
                // listed.
                if (gridButtonUrl == null) {
                    // current game not found in grid data
                    JSONObject tempObject = appGroups.getJSONObject(0);
                    tempItems = RESTClient.getJSONArray(tempObject, "appGroupItems");
                    JSONObject jsonObject = tempItems.getJSONObject(0);
                    gridButtonUrl = jsonObject.getString("gridButtonUrl");
                }

                // Every "60.png" is rewritten with the grid_button_size string; with "90", a URL
                // ending "btn60.png" becomes "btn90.png".
                gridButtonUrl = gridButtonUrl.replace("60.png",
                        manager.activity.getString(R.string.grid_button_size) + ".png");
            }
        }

        return gridButtonUrl;
    }

    /**
     * Finds the image and, if it is not cached, downloads it on the calling thread. Then, on the
     * UI thread, it sets the image, updates gridReady and gridFilePath, and fires onGridReady. An
     * exception before the post leaves the image unset and gridReady false, but still fires the
     * callback.
     */
    public void showGridButton() {
        try {
            String gridButtonUrl = findGridButtonUrl();
            // A null URL skips the image lookup, so the runnable ends with gridReady false; a
            // malformed URL throws and takes the catch path.
            final URL gridUrl = gridButtonUrl != null ? new URL(gridButtonUrl) : null;

            if (gridButtonUrl != null) {
                gridDrawable = Util.getCachedDrawable(manager.activity, gridUrl);
                // The cache is tried first; a non-null download result means the file is now
                // cached and is read again.
                if (gridDrawable == null && Util.download(manager.activity, gridUrl) != null) {
                    gridDrawable = Util.getCachedDrawable(manager.activity, gridUrl);
                }
            }

            // set current game image resource
            final ImageView imageView = (ImageView) manager.activity.findViewById(manager.gridButtonViewId);

            // The view update, the flags and the callback run in the posted runnable, with
            // GridManager.init receiving initArgument before the flags change.
            manager.activity.runOnUiThread(new Runnable() {
                public void run() {
                    GridManager.init(manager.initArgument);

                    if (imageView != null) {
                        imageView.setImageDrawable(gridDrawable);
                    }

                    gridReady = gridDrawable != null;
                    gridFilePath = gridReady && gridUrl != null ? manager.activity
                            .getFileStreamPath(Util.getFileName(gridUrl)).getAbsolutePath() : null;

                    // A local copy keeps the null check and the call on the same callback
                    // reference.
                    final GridManager.OnGridReadyCallback gridReadyCallback = manager.onGridReadyCallback;
                    if (gridReadyCallback != null) {
                        gridReadyCallback.onGridReady();
                    }
                }
            });

        } catch (Exception e) {
            String tag = GridManager.TAG;
            e.getMessage();
            // Mirrors the success runnable's order (init, then flags, then callback), so listeners
            // get onGridReady on both paths.
            manager.activity.runOnUiThread(new Runnable() {
                public void run() {
                    GridManager.init(manager.initArgument);

                    gridReady = false;
                    gridFilePath = null;

                    final GridManager.OnGridReadyCallback gridReadyCallback = manager.onGridReadyCallback;
                    if (gridReadyCallback != null) {
                        gridReadyCallback.onGridReady();
                    }
                }
            });
        }

    }

    /**
     * synchronized so two threads cannot both create a checker. Because checker is never cleared
     * here, only the first call on this GridSetup builds and starts one; later calls, forced or
     * not, return at once.
     */
    public synchronized void checkGrid(boolean forced) {

        if (checker == null) {
            long lastDownload = prefs.getLong("lastGridDownload", 0);
            boolean lastWifi = prefs.getBoolean("lastConnectivityWasWifi", true);

            // "shown" defaults to true. waitForSurfacing holds when the last check was not on
            // Wi-Fi, the device is on Wi-Fi now, and "shown" is true.
            boolean atLastWait = prefs.getBoolean("shown", true);
            boolean waitForSurfacing =
                    atLastWait && !lastWifi && Util.isOnWifi(manager.activity);

            // Passes true when GridManager.GRID_CHECK_INTERVAL (24 h unless a debug setting
            // changes it) has passed since lastGridDownload, when forced, in the Wi-Fi case above,
            // or when no grid data exists. A never-set lastGridDownload of 0 always qualifies.
            if (System.currentTimeMillis() - lastDownload >= GridManager.GRID_CHECK_INTERVAL
                    || forced || waitForSurfacing || !Util.hasData(manager.activity, "gridData")) {
                checker = new GridChecker(this, true, forced);
            } else {
                checker = new GridChecker(this, false, forced);
            }

            checker.start();
        }

    }

    /**
     * Needs both a successfully loaded button image and grid data that GridManager reports as
     * present.
     */
    public final boolean isGridAvailable() {
        return gridReady && GridManager.getGridData(manager.activity) != null;
    }

}
