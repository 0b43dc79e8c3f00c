package com.ixtenix.talkingfriends.gui.view.sharinglist;

/**
 * Told how a Facebook photo upload from the image share list ended.
 */
public interface FacebookSharingFeedback {

	void onShared();

	void onError();
}
