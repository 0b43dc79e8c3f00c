/*
 * Root of the sharing menu. FORWARD with no caller, and BACK from the share or publishing state,
 * fall through to show the main view and the last-used-app button, and they play a video when the
 * action data is a Pair. The other buttons leave immediately: they re-share through the last used
 * flow, open a store page, or hand the last video to the gallery screen. While active, the state
 * listens for event -7 on the event bus and stops playback when it arrives. Leaving the state also
 * stops playback.
 */
package com.ixtenix.tomformessenger.sharing.gui.state;

import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiState;
import com.ixtenix.tomformessenger.sharing.AbstractSharingFlow;
import com.ixtenix.tomformessenger.sharing.gui.SharingAction;
import com.ixtenix.tomformessenger.sharing.gui.SharingViewHelper;
import com.ixtenix.video.publish.GalleryPublisher;

import java.io.File;

import org.springframework.util.Assert;

public class SharingMainState extends UiState implements EventListener {
	
	private SharingViewHelper viewHelper;
	
	@Override
	public void onEnter(UiState callerState) {
		super.onEnter(callerState);
		// The listener is registered only while this state is active, and onExit removes it.
		viewHelper.getEventBus().addListener(-7, this);
	}
	
	@Override
	public void onExit(UiState callerState) {
		super.onExit(callerState);
		viewHelper.getEventBus().removeListener(-7, this);
		viewHelper.mainView.stopVideo();
	}
	
	@SuppressWarnings({"unqualified-field-access", "unchecked"})
	@Override
	public void onAction(UiAction action, Object actionData, UiState callerState) {
		switch((SharingAction) action) {
			case FORWARD:
				// FORWARD is the entry into the menu, so it must have no caller.
				Assert.state(callerState == null, "Invalid caller state " + callerState);
				break;
			case BACK:
				// BACK pressed on the main view itself closes the whole menu rather than
				// navigating.
				if (callerState == this) {
					viewHelper.close();
					return;
				}
				Assert.state(callerState == viewHelper.shareState || callerState == viewHelper.publishingState, "Invalid caller state " + callerState);
				break;
			case CLOSE:
				viewHelper.close();
				return;
			case BUTTON_LAST_USED_APP:
				Assert.state(callerState == this, "Invalid caller state " + callerState);
				
				AbstractSharingFlow lastUsedFlow = viewHelper.lastUsedFlow;
				// Passes BUTTON_LAST_USED_APP on unchanged, because the share state accepts it
				// only from this state.
				viewHelper.stateManager.fireAction(viewHelper.shareState, action, lastUsedFlow);
				return;
			
			case BUTTON_APPSTORE:

				Intent appStore = 
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.facebook.orca"));
           try {
        	   // Any exception is swallowed, for example when no activity handles the market URI,
        	   // and the menu stays as it is.
        	   viewHelper.main.startActivity(appStore);
           } catch (Exception e) {}
				return;
			case BUTTON_GALLERY:
				// Resetting first clears earlier gallery state before the last recorded video is
				// prepared for screen 1.
				GalleryPublisher.reset();
			    GalleryPublisher.prepare(viewHelper.main,
			    		viewHelper.mainView.getLastVideoFile(),
			    		null);
			    viewHelper.main.showScreen(1);
				return;
			default:
				throwOnUnknownAction(action, callerState);
		}
		
		viewHelper.showMainView();
		viewHelper.mainView.showLastUsedAppButton(viewHelper.lastUsedFlow);
		
		// The instanceof check already excludes null. The unchecked cast expects the video file
		// first and the poster file second, which is how the publishing state builds the pair.
		if (actionData != null && actionData instanceof Pair<?, ?>)
			viewHelper.mainView.playVideo((Pair<File, File>) actionData);
	}

	@SuppressWarnings("unqualified-field-access")
	@Override
	public void onEvent(int type, Object data) {
		switch(type) {
			case -7:
				viewHelper.mainView.stopVideo();
				break;
			default:
				// Only event -7 is registered, so any other type is treated as a wiring error.
				throw new IllegalArgumentException("Unknown eventId=" + type);
		}
	}

	public void setSharingViewHelper(SharingViewHelper viewHelper) {
		this.viewHelper = viewHelper;
	}

}
