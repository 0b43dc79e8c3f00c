/*
 * Lists every action the image sharing states accept: three internal steps and four button
 * presses.
 */
package com.ixtenix.talkingfriends.gui.view.sharinglist;

import com.ixtenix.talkingfriends.ui.state.UiAction;

public enum ImageSharingAction implements UiAction {
	START, BACK, CLOSE, //internal actions
	BUTTON_DEFAULT,
	BUTTON_HARDCODED_GALLERY,
	BUTTON_HARDCODED_FACEBOOK,
	BUTTON_HARDCODED_MMS
}
