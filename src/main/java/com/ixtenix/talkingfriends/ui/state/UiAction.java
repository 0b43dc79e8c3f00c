/*
 * A marker type for actions that UiStateManager hands to UiState instances.
 */
package com.ixtenix.talkingfriends.ui.state;

public interface UiAction {

}
