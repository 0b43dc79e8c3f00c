package com.ixtenix.talkingfriends.gui.view.recordermenu;

import android.view.View;

import com.ixtenix.talkingfriends.R;

/**
 * Base of the recorder menu and each of its panels: a root view shown and hidden through
 * showView/hideView, which call the panel's show/hide only when the visibility changes, and the
 * panel's icon for the progress view.
 */
public abstract class RecorderViewHelper {

	protected View rootView;
	protected int iconResId;
	public boolean visible = false;

	protected abstract boolean show();

	protected abstract boolean hide();

	/**
	 * Returns whether the view is shown afterwards.
	 */
	public boolean showView() {
		if (!visible) {
			visible = show();
		}
		return visible;
	}

	public void hideView() {
		if (visible && hide()) {
			visible = false;
		}
	}

	public int getIcon() {
		return iconResId;
	}

	public View getView() {
		return rootView;
	}

	public boolean isTabletLayout() {
		return rootView != null && rootView.getResources().getBoolean(R.bool.isTablet);
	}
}
