package com.ixtenix.funnetworks.grid;

import android.app.Activity;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.VideoGallery;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import org.json.JSONObject;

/**
 * One grid check, off the UI thread: with download (and a network) it fetches the grid response
 * and keeps it, then the video gallery; in every case it then shows the grid button.
 */
class GridChecker extends Thread {

    private final GridSetup setup;
    private final boolean download;

    GridChecker(GridSetup setup, boolean download, boolean forced) {
        super("GridChecker");
        this.setup = setup;
        this.download = download;
    }

    @Override
    public void run() {
        Activity activity = setup.manager.activity;
        try {
            if (download && Util.isOnline(activity)) {
                String url = FunNetworks.buildUrl(setup.prefs.getLong("lastGridDownload", 0), setup.prefs.getLong("newsDownloaded", 0),
                        FunNetworks.isApps2(activity), activity, true, false);
                setup.manager.store(new JSONObject(RESTClient.readText(url, null, false, FunNetworks.getUserAgent(), new StringBuilder(), false, null)));
                long now = System.currentTimeMillis();
                setup.prefs.edit().putLong("lastGridDownload", now).putLong("newsDownloaded", now)
                        .putBoolean("lastConnectivityWasWifi", Util.isOnWifi(activity)).commit();
                VideoGallery.update(activity);
            }
        } catch (Exception e) {
            // no grid this time; the kept one stays
        } finally {
            synchronized (setup) {
                setup.checker = null;
            }
        }
        setup.showGridButton();
    }
}
