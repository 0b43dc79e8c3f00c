package com.ixtenix.talkingfriends.gui.view.infowebview;

import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiState;

/**
 * Main panel of the info screen: page buttons hand their title and URL to the web state, the
 * other buttons act at once.
 */
public class InfoWebMainState extends UiState {

	private final InfoWebViewHelper helper;

	public InfoWebMainState(InfoWebViewHelper helper) {
		this.helper = helper;
	}

	@Override
	public void onAction(UiAction action, Object data, UiState callerState) {
		switch ((InfoWebActions) action) {
			case START:
				break;
			case BUTTON_URL_SHOP:
			case BUTTON_URL_WEBSITE:
			case BUTTON_HOW_TO_PLAY:
				helper.stateManager.fireAction(helper.webState, action, data);
				break;
			case BUTTON_MORE_SETTINGS:
				helper.mainProxy.launchSettingsActivity();
				helper.active = false;
				helper.close();
				break;
			case BUTTON_ACHIEVEMENTS:
				helper.mainProxy.openAchievements();
				break;
			case BUTTON_NO_ADS:
				helper.noAdsCallback.run();
				break;
			case BUTTON_CHILD_MODE:
				// the child mode screen's switch turns it off behind the parental gate
				helper.close();
				if (helper.mainProxy.getChildModeOffView() != null) {
					helper.mainProxy.getChildModeOffView().open();
				}
				break;
			case BACK:
			case CLOSE:
				helper.close();
				break;
			default:
				throwOnUnknownAction(action, callerState);
		}
	}
}
