/*
 * Actions the sharing screens fire into the UI state manager, covering navigation, closing, error
 * dismissal and button presses.
 */
package com.ixtenix.tomformessenger.sharing.gui;

import com.ixtenix.talkingfriends.ui.state.UiAction;

public enum SharingAction implements UiAction {
	
	AFTER_ERROR,
	FORWARD, BACK,
	CLOSE,
	BUTTON_LAST_USED_APP, BUTTON_APPSTORE, BUTTON_GALLERY
}
