package com.ixtenix.funnetworks.ui.event;

/**
 * A page that is told when it becomes the shown one and when it stops being it.
 */
public interface ActivateListener {

	void onActivate();

	void onDeactivate();
}
