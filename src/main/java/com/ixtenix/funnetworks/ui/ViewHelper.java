package com.ixtenix.funnetworks.ui;

import android.view.View;

/**
 * A screen inflated into a container of the activity: show() and hide() run the subclass's
 * onShow and onHide; open() and close() are how other classes show and close it.
 */
public abstract class ViewHelper {

	protected View rootView;

	protected boolean show() {
		return onShow();
	}

	protected boolean hide() {
		return onHide();
	}

	protected boolean onShow() {
		return true;
	}

	protected boolean onHide() {
		return true;
	}

	public boolean open() {
		return show();
	}

	public boolean close() {
		return hide();
	}
}
