package com.ixtenix.talkingfriends.net;

/**
 * Follows one add-on install; every call comes on the thread that created the
 * {@link AddOnDownloader}.
 */
public interface AddOnDownloaderInterface {

    void onStarted();

    /**
     * @param progress percent of the download, or of the extraction when extracting is true
     */
    void onProgressChange(int progress, boolean extracting);

    void onFinished();

    void onError(Exception e);

    void onCanceled();
}
