package com.ixtenix.funnetworks.news;

/**
 * Told when the news starts loading and when its page has loaded.
 */
public interface NewsLoadedCallback {

    void loadingStarted();

    void onNewsLoaded();
}
