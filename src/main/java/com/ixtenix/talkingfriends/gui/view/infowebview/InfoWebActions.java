/*
 * Actions the info screen's states handle: START, leaving by BACK or CLOSE, and one per main-panel
 * button.
 */
package com.ixtenix.talkingfriends.gui.view.infowebview;

import com.ixtenix.talkingfriends.ui.state.UiAction;

public enum InfoWebActions implements UiAction {
	START, BACK, CLOSE, BUTTON_URL_SHOP, BUTTON_URL_WEBSITE, BUTTON_HOW_TO_PLAY, BUTTON_MORE_SETTINGS, BUTTON_ACHIEVEMENTS, BUTTON_NO_ADS, BUTTON_CHILD_MODE
}
