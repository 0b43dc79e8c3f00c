/*
 * Performs the actual share of a flow handed over by the uploading state and shows a publishing
 * progress view while flow.share runs. When the share finishes, it logs analytics and closes the
 * menu. When the share is cancelled, it logs analytics and navigates according to closeRequested.
 * When the share fails, it shows an error. BACK and CLOSE do not navigate by themselves. They
 * record what the user asked for and call cancelShare, and onCancel then does the navigation.
 * AFTER_ERROR sends BACK to the uploading state.
 */
package com.ixtenix.tomformessenger.sharing.gui.state;

import android.util.Pair;

import com.ixtenix.talkingfriends.Analytics;
import com.ixtenix.talkingfriends.task.TaskFeedback;
import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiState;
import com.ixtenix.tomformessenger.sharing.AbstractSharingFlow;
import com.ixtenix.tomformessenger.sharing.gui.SharingAction;
import com.ixtenix.tomformessenger.sharing.gui.SharingViewHelper;
import com.ixtenix.tomformessenger.sharing.shareto.PlaybackShareToFlow;
import com.ixtenix.tomformessengerfree.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.springframework.util.Assert;

public class SharingPublishingState extends UiState {
	
	static final String TAG = SharingPublishingState.class.getName();
	
	SharingViewHelper viewHelper;
	
	AbstractSharingFlow flow;
	
	/**
	 * close the menu, not only the publishing process 
	 */
	Boolean closeRequested;

	@Override
	public void onEnter(UiState callerState) {
		super.onEnter(callerState);
		// closeRequested has three values: null means no user request since entering, false means
		// back and true means close. It is reset on each entry, so a cancel that comes from inside
		// the flow returns to the main view.
		closeRequested = null;
	}

	@SuppressWarnings("unqualified-field-access")
	@Override
	public void onAction(UiAction action, Object actionData, UiState callerState) {
		switch((SharingAction) action) {
			case FORWARD:
				// FORWARD is accepted only from the uploading state, which has already attached
				// the video and poster files.
				Assert.state(callerState == viewHelper.uploadingState, "Invalid caller state " + callerState);
				
				this.flow = (AbstractSharingFlow) actionData;
				Assert.notNull(flow);
				
				viewHelper.showProgressView();
				viewHelper.progressView.showPublishing(flow);
				
				flow.share(new TaskFeedback<Void>() {
					
					@Override
					public void onStart() {
					}

					@Override
					public void onFinish(Void data) {
						// The analytics parameters are the flow's package name, the current
						// character's name and the current background's category. The same three
						// are sent on cancel under a different event name.
						Map<String, String> params = new HashMap<String, String>();
	 					params.put("video", flow.getPackageName());
						params.put("character", viewHelper.main.characterManager.getCurrentCharacter().getName());
						params.put("background", viewHelper.main.backgroundManager.currentBackground.getCategory());
						Analytics.logEvent("ShareMenuCompleted", params);
						// A completed share closes the whole menu.
						viewHelper.stateManager.fireAction(viewHelper.mainState, SharingAction.CLOSE);
					}

					@Override
					public void onCancel() {
						Map<String, String> params = new HashMap<String, String>();
	 					params.put("video", flow.getPackageName());
						params.put("character", viewHelper.main.characterManager.getCurrentCharacter().getName());
						params.put("background", viewHelper.main.backgroundManager.currentBackground.getCategory());
						Analytics.logEvent("ShareMenuCompletedMaybe", params);
						if (closeRequested == null) { // cancelled without a back or close action
							// Only for PlaybackShareToFlow, the video and poster files are passed
							// to the main state so it can play the video again. Other flows pass
							// null and nothing plays.
							viewHelper.stateManager.fireAction(viewHelper.mainState, SharingAction.BACK, flow instanceof PlaybackShareToFlow? new Pair<File, File>(flow.videoFile, flow.posterFile): null);
						} else if (closeRequested) { // close was requested
							viewHelper.stateManager.fireAction(viewHelper.mainState, SharingAction.CLOSE);
						} else { // back was requested
							// The uploading state relays this BACK to the converting state, which
							// returns to the share list.
							viewHelper.stateManager.fireAction(viewHelper.uploadingState, SharingAction.BACK);
						}
					}

					@Override
					public void onError(Exception e) {
						viewHelper.showError(viewHelper.main.getString(R.string.sharing_menu_error_upload_failed_retry), e);
					}
					
				});
				
				break;
			case BACK:
				Assert.state(callerState == this, "Invalid caller state = " + callerState);
				
				// Navigation is left to onCancel, which reads this flag after cancelShare makes
				// the flow report cancellation.
				closeRequested = false;
				flow.cancelShare();
				
				break;
			case CLOSE:
				Assert.state(callerState == this, "Invalid caller state = " + callerState);
				
				closeRequested = true;
				flow.cancelShare();
				
				break;
			case AFTER_ERROR:
				Assert.state(callerState == this, "Invalid caller state = " + callerState);
				
				// After an error the user is sent back through the uploading state, as with a user
				// BACK.
				viewHelper.stateManager.fireAction(viewHelper.uploadingState, SharingAction.BACK);
				
				break;
			default:
				throwOnUnknownAction(action, callerState);
		}
	}
	
	public void setSharingViewHelper(SharingViewHelper viewHelper) {
		this.viewHelper = viewHelper;
	}

}
