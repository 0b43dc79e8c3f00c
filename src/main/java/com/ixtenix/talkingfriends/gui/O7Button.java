package com.ixtenix.talkingfriends.gui;

import com.ixtenix.talkingfriends.activity.CancelableActivity;

/**
 * A widget that tells its activity to cancel when Back reaches it.
 */
public interface O7Button {

	void setPhoto(CancelableActivity ac);
}
