/*
 * Sits between choosing a share target and uploading the video. It checks whether the engine's
 * recorder is recording. If it is not, the flow goes straight to the uploading state. If it is, a
 * progress view appears and an AVI render starts, and its listener reports progress and later
 * forwards the flow. The listener and its last progress value live in fields, so entering again
 * while a render runs only shows that progress and does not start a second render. BACK and
 * AFTER_ERROR return to the state that forwarded here, and CLOSE goes to the main state.
 */
package com.ixtenix.tomformessenger.sharing.gui.state;

import com.ixtenix.engine.Engine;
import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiState;
import com.ixtenix.tomformessenger.sharing.SharingFlow;
import com.ixtenix.tomformessenger.sharing.gui.SharingAction;
import com.ixtenix.tomformessenger.sharing.gui.SharingViewHelper;
import com.ixtenix.tomformessengerfree.R;
import com.ixtenix.video.avi.AviCreator;
import com.ixtenix.video.avi.AviCreatorListener;
import com.ixtenix.video.avi.AviData;

import org.springframework.util.Assert;

public class SharingConvertingState extends UiState {
	
	static final String TAG = SharingConvertingState.class.getName();
	
	SharingViewHelper viewHelper;
	
	SharingFlow flow;
	
	private UiState callerState;
	
	/**
	 * Non-null only while a render started here is running; onError, onComplete and onQuit each
	 * clear it, so the next FORWARD starts a new render.
	 */
	AviCreatorListener converterListener;
	
	/**
	 * Last whole-number progress reported by the listener, replayed to the progress view when the
	 * state is entered again during a render.
	 */
	int progress;

	@SuppressWarnings("unqualified-field-access")
	@Override
	public void onAction(UiAction action, Object actionData, UiState callerState) {
		switch((SharingAction) action) {
			case FORWARD:
				// FORWARD is accepted only from the share state.
				Assert.state(callerState == viewHelper.shareState, "Invalid caller state " + callerState);
				
				this.flow = (SharingFlow) actionData;
				Assert.notNull(flow);
				
				// Remembered so that BACK and AFTER_ERROR can return to it later.
				this.callerState = callerState;
					
				if (!Engine.getInstance().recorder.recording) {
					viewHelper.stateManager.fireAction(viewHelper.uploadingState, SharingAction.FORWARD, flow);
				} else {
					viewHelper.showProgressView();
					viewHelper.progressView.showConvertVideo(flow);
					// a conversion is already running, only show its progress
					if (converterListener != null) {
						// Re-entry during a render: the view shows the stored value, for example
						// 42, instead of starting at zero.
						viewHelper.progressView.updateProgress(progress);
					} else {
						progress = 0;
						// Each callback records progress even while this state is inactive, but
						// touches the view or navigates only when the inherited active flag is
						// set.
						converterListener = new AviCreatorListener() {
	
							@Override
							public void onProgressInit(double maxProgress) {
								progress = 0;
								if (active) {
									viewHelper.progressView.updateProgress(0);
								}
							}
	
							@Override
							public void onProgressUpdate(double progressStep) {
								// The cast truncates, so a step of 42.9 is stored and shown as 42.
								progress = (int) progressStep;
								if (active) {
									viewHelper.progressView.updateProgress((int) progressStep);
								}
							}
	
							@Override
							public void onError(Throwable t) {
								converterListener = null;
								if (active) {
									viewHelper.showError(viewHelper.main.getString(R.string.recorder_menu_converting_video_failed_text), t);
								}
							}
	
							@Override
							public void onComplete(AviData data) {
								converterListener = null;
								if (active) {
									// Uses the flow field as it is at completion, which is the
									// flow from the most recent FORWARD.
									viewHelper.stateManager.fireAction(viewHelper.uploadingState, SharingAction.FORWARD, flow);
								}
							}
	
							@Override
							public void onQuit() {
								converterListener = null;
							}
	
						};
						AviCreator.renderAvi(true, converterListener);
					}
				}
				
				break;
			case BACK:
				// BACK comes either from this state's own UI or relayed from the uploading state,
				// and in both cases goes on to the remembered caller.
				Assert.state(callerState == this || callerState == viewHelper.uploadingState, "Invalid caller state = " + callerState);
				viewHelper.stateManager.fireAction(this.callerState, action);
				break;
			case CLOSE:
				Assert.state(callerState == this, "Invalid caller state = " + callerState);
				viewHelper.stateManager.fireAction(viewHelper.mainState, action);
				break;
			case AFTER_ERROR:
				Assert.state(callerState == this, "Invalid caller state = " + callerState);
				// An acknowledged error is turned into a BACK to the caller, so the user returns
				// to the share list.
				viewHelper.stateManager.fireAction(this.callerState, SharingAction.BACK);
				break;
			default:
				throwOnUnknownAction(action, callerState);
		}
	}

	public void setSharingViewHelper(SharingViewHelper viewHelper) {
		this.viewHelper = viewHelper;
	}

}
