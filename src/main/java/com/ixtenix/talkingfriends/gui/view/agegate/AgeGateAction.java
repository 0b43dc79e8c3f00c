/*
 * Actions fired from the age gate view into AgeGateState.
 */
package com.ixtenix.talkingfriends.gui.view.agegate;

import com.ixtenix.talkingfriends.ui.state.UiAction;

public enum AgeGateAction implements UiAction {
	START, BUTTON_OK, BUTTON_CLOSE, BUTTON_GALLERY, BUTTON_RINGTONE
}
