/*
 * Downloads an add-on's or category's icon and preview images into a local cache on one background
 * thread. It also removes an add-on's cached images again. All URLs come from the shared
 * StoreInventory, and drinks entries are skipped for download. At image size 1024, a cached or
 * downloadable 1023 variant of an image URL is accepted in place of the 1024 one.
 */
package com.ixtenix.talkingfriends.addon;

import android.content.Context;

import com.ixtenix.funnetworks.util.Util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AddOnImageDownloader {

    private final StoreInventory storeInventory;
    private final Context context;
    private final ThreadPoolExecutor executor;

    public AddOnImageDownloader(Context context, StoreInventory inventory) {
        this.context = context;
        this.storeInventory = inventory;
        // Zero core threads, a maximum of one and an unbounded queue: tasks run one at a time in
        // submission order. The single worker exits after 10 idle seconds and is recreated on the
        // next submit.
        this.executor = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    public void checkAndDownload(AddOnCategory category) {
        if (!category.getId().equals("drinks")) {
            // The icon size is fixed at 148 here rather than taken from StoreInventory's iconSize:
            // folder f, id x and iconUrl png give baseUrl + f/x.148.png.
            final URL iconUrl = toUrl(storeInventory.baseUrl + category.getFolder() + "/" +
                    category.getId() + "." + 148 + "." + category.getIconUrl());
            executor.submit(createDownloadTask(iconUrl));
        }
    }

    public void checkAndDownload(AddOn addon) {
        if (!addon.getCategoryMap().containsKey("drinks")) {
            final URL iconUrl = toUrl(storeInventory.buildIconUrl(addon));
            executor.submit(createDownloadTask(iconUrl));

            final URL onUrl = toUrl(storeInventory.buildOnUrl(addon));
            executor.submit(createDownloadTask(onUrl));
        }
    }

    public void delete(AddOn addon) {
        final URL iconUrl = toUrl(storeInventory.buildIconUrl(addon));
        Util.deleteCached(context, iconUrl);

        final URL onUrl = toUrl(storeInventory.buildOnUrl(addon));
        Util.deleteCached(context, onUrl);
        // At 1024 the download task may have stored this image under its 1023 name, so that copy
        // is deleted too.
        if ((storeInventory.imageSize == 1024) && (onUrl != null)) {
            Util.deleteCached(context, toUrl(onUrl.toString().replace(".1024.a.", ".1023.a.")));
        }
    }

    private static URL toUrl(String urlString) {
        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private Callable<Void> createDownloadTask(final URL url) {
        return new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Example at imageSize 1024: for x.on.1024.a.png, a cached x.on.1023.a.png counts
                // as found; if neither is cached and the 1024 download returns null, the 1023 URL
                // is tried once and its result is ignored.
                boolean found = Util.isCached(context, url);
                // check if image is already cached, also under its 1023 variant
                if ((!found) && (storeInventory.imageSize == 1024)) {
                    final URL replacementUrl = new URL(url.toString().replace(".1024.a.", ".1023.a."));
                    found = Util.isCached(context, replacementUrl);
                }
                if (!found) {
                    if (Util.download(context, url) == null) {
                        // fall back to the 1023 variant
                        if (storeInventory.imageSize == 1024) {
                            final URL replacementUrl = new URL(url.toString().replace(".1024.a.", ".1023.a."));
                            Util.download(context, replacementUrl);
                        }
                    }
                }
                return null;
            }
        };
    }
}
