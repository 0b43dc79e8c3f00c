/*
 * Holds whether a news item has been shown; showInternal sets it to true.
 */
package com.ixtenix.funnetworks.news;

public class NewsState {

	boolean alreadyShown;

	public NewsState(boolean alreadyShown) {
		setAlreadyShown(alreadyShown);
	}

	public void setAlreadyShown(boolean alreadyShown) {
		this.alreadyShown = alreadyShown;
	}

}
