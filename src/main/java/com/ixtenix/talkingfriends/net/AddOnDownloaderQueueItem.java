/*
 * A Runnable handed to AddOnDownloader.enqueue, whose single-thread executor runs items in order;
 * each calls install with its own add-on and listener.
 */
package com.ixtenix.talkingfriends.net;

import com.ixtenix.talkingfriends.addon.AddOn;

/**
 * One queued install of an add-on's files.
 */
public class AddOnDownloaderQueueItem implements Runnable {

    private final AddOnDownloader downloader;
    /**
     * Package-private so that install can read the add-on and its listener.
     */
    final AddOn addOn;
    final AddOnDownloaderInterface listener;

    public AddOnDownloaderQueueItem(AddOnDownloader downloader, AddOn addOn, AddOnDownloaderInterface listener) {
        this.downloader = downloader;
        this.addOn = addOn;
        this.listener = listener;
    }

    @Override
    public void run() {
        downloader.install(this);
    }
}
