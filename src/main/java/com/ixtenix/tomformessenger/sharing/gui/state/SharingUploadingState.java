/*
 * Attaches the current video and poster files to the flow that comes from the converting state.
 * Flows that are ShareToCapableFlow are then passed on to the publishing state. If a file cannot
 * be attached, an error is shown and the user stays here. BACK from the publishing state and
 * AFTER_ERROR both send BACK on to the converting state, so the user moves back one step at a
 * time. The state listens for event -7 while active but ignores it.
 */
package com.ixtenix.tomformessenger.sharing.gui.state;

import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiState;
import com.ixtenix.tomformessenger.sharing.SharingFlow;
import com.ixtenix.tomformessenger.sharing.gui.SharingAction;
import com.ixtenix.tomformessenger.sharing.gui.SharingViewHelper;
import com.ixtenix.tomformessenger.sharing.shareto.ShareToCapableFlow;
import com.ixtenix.tomformessengerfree.R;

import java.io.File;
import java.io.FileNotFoundException;

import org.springframework.util.Assert;

public class SharingUploadingState extends UiState implements EventListener {
	
	private static final String TAG = SharingUploadingState.class.getName();
	
	private SharingViewHelper viewHelper;
	
	private boolean closed;
	
	@Override
	public void onEnter(UiState callerState) {
		super.onEnter(callerState);
		// closed is reset on each entry, and only CLOSE sets it.
		closed = false;
		viewHelper.getEventBus().addListener(-7, this);
	}
	
	@Override
	public void onExit(UiState callerState) {
		super.onExit(callerState);
		viewHelper.getEventBus().removeListener(-7, this);
	}
	
	@SuppressWarnings("unqualified-field-access")
	@Override
	public void onAction(UiAction action, Object actionData, UiState callerState) {
		switch((SharingAction) action) {
			case FORWARD:
				// FORWARD is accepted only from the converting state, after any conversion has
				// completed.
				Assert.state(callerState == viewHelper.convertingState, "Invalid caller state " + callerState);
				
				SharingFlow flow = (SharingFlow) actionData;
				Assert.notNull(flow);
				
				// The files come from the application's static getters, not from the flow, so
				// every flow shares the same current recording.
				File videoFile = TalkingFriendsApplication.getVideoFile();
				File posterFile = TalkingFriendsApplication.getJpgFile();
				try {
					flow.setVideoFile(videoFile);
					flow.setPosterFile(posterFile);
				} catch (FileNotFoundException e) {
					viewHelper.showError(viewHelper.main.getString(R.string.sharing_menu_error_upload_failed_retry), e);
					// On a missing file the error view is shown and nothing is forwarded.
					break;
				}
				
				// A flow that is not a ShareToCapableFlow gets its files but goes no further in
				// this method.
				if (flow instanceof ShareToCapableFlow) {
					viewHelper.stateManager.fireAction(viewHelper.publishingState, SharingAction.FORWARD, flow);
				}
				
				break;
			case BACK:
				if (callerState == viewHelper.publishingState) {
					// BACK is relayed one step back to the converting state, which in turn returns
					// to the share state.
					viewHelper.stateManager.fireAction(viewHelper.convertingState, action);
					break;
				}
				
				// A BACK raised by this state itself is accepted and fires no action.
				Assert.state(callerState == this, "Invalid caller state = " + callerState);
				
				break;
			case CLOSE:
				Assert.state(callerState == this, "Invalid caller state = " + callerState);
				
				// CLOSE only records the flag, and this method fires no action for it.
				closed = true;
				
				break;
			case AFTER_ERROR:
				Assert.state(callerState == this, "Invalid caller state = " + callerState);
				
				viewHelper.stateManager.fireAction(viewHelper.convertingState, SharingAction.BACK);
				
				break;
			default:
				throwOnUnknownAction(action, callerState);
		}
	}

	@Override
	public void onEvent(int type, Object data) {
		switch(type) {
			case -7:
				// Event -7 is accepted and ignored. Any other type throws because only -7 is
				// registered.
				break;
			default:
				throw new IllegalArgumentException("Unknown eventId=" + type);
		}
	}

	public void setSharingViewHelper(SharingViewHelper viewHelper) {
		this.viewHelper = viewHelper;
	}

}
