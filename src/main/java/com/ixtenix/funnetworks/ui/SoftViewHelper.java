package com.ixtenix.funnetworks.ui;

/**
 * A view shown over the game in a container of the activity (grid, news, info, video gallery,
 * sharing). The activity keeps the one that is shown and closes it through these calls.
 */
public interface SoftViewHelper {

	boolean canShow();

	void show();

	void hide();

	void cancel();

	/**
	 * The back key while this view is shown; true when the view took it.
	 */
	boolean handleBackPress();
}
