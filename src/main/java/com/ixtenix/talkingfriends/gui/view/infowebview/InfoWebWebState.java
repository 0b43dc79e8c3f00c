/*
 * Handles actions while the info overlay shows web content: link buttons open their URL either in
 * an external app or in the overlay's web view, the settings button leaves for the settings
 * activity, and back or close shut the overlay through the helper.
 */
package com.ixtenix.talkingfriends.gui.view.infowebview;

import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiState;

public class InfoWebWebState extends UiState {

	private InfoWebViewHelper helper;

	public InfoWebWebState(InfoWebViewHelper helper) {
		this.helper = helper;
	}

	@Override
	public void onAction(UiAction action, Object data, UiState viewState) {

		switch ((InfoWebActions) action) {

		// Hides the progress bar, then falls through to the link handling below.
		case BUTTON_HOW_TO_PLAY:
			helper.infoWebView.showLoadingProgressBar(false);
		case BUTTON_URL_SHOP:
		case BUTTON_URL_WEBSITE:
			// For these three actions data must be a Pair of title and URL.
			Pair<String, String> titleAndUrl = (Pair<String, String>) data;

			if (!launchInBrowser(titleAndUrl.second)) {
				helper.infoWebView.loadUrlWithTitle(titleAndUrl.first,
						titleAndUrl.second);
			} else {
				helper.stateManager.fireAction(InfoWebActions.CLOSE);
			}
			break;


		case BUTTON_MORE_SETTINGS:
			helper.mainProxy.launchSettingsActivity();
			helper.active = false;
			helper.stateManager.fireAction(InfoWebActions.CLOSE);
			break;
			
		case BACK:
		case CLOSE:
			helper.close();
			break;

		default:
			throwOnUnknownAction(action, viewState);
		}
	}
	
	private boolean launchInBrowser(String url) {
		// check for o7 browser flag
		if (url.contains("o7browser=true")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			try {
				helper.mainProxy.startActivity(intent);
				return true;
			} catch (Exception e) {
				// ignored, the url is loaded in the web view instead
			}
		}	
		return false;
	}

}
