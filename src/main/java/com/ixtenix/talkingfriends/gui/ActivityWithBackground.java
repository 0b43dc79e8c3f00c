package com.ixtenix.talkingfriends.gui;

/**
 * Interface for Activity with background. 
 */
public interface ActivityWithBackground {

	/**
	 * isBackgroundVisible reports the state set here.
	 */
	void setBackgroundVisible(boolean visible);
	boolean isBackgroundVisible();
}
