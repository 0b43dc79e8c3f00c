/*
 * Runs the icon grid flavour of image sharing as a UI state. onAction sends age gate actions to
 * the helper, and sends each button press through the age gate hook, an age check, a one-shot show
 * gate, the matching share call and the post-click listener. The only state kept between calls is
 * shouldShow. START and CLOSE set it, and showing the view clears it. onEnter and onExit add and
 * remove the same event bus listeners. onEvent lets FacebookHandler call shareViaFacebook again.
 * The helper must be injected before any of these run.
 */
package com.ixtenix.talkingfriends.gui.view.sharinglist;

import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.gui.view.FacebookHandler;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateAction;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateUtil;
import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiState;

import org.springframework.util.Assert;

public class ImageSharingIconsState extends UiState implements EventListener {
	/**
	 * Set through setImageSharingListViewHelper, and every method dereferences it, so it must be
	 * injected before onEnter or onAction.
	 */
	private ImageSharingListViewHelper listViewHelper;
	/**
	 * Gates the button path: while true a press may open the sharing view. It is cleared after
	 * show(), so while the view is open further presses return early until START or CLOSE sets it
	 * again.
	 */
	private boolean shouldShow = true;

	@Override
	public void onAction(UiAction action, Object actionObject,
			UiState callerState) {
		new StringBuilder().append("action = ").append(action).append(
				", actionObject = ").append(actionObject).append(
				", callerState = ").append(callerState);
		// Age gate actions are not ImageSharingAction values, so they are routed before the cast
		// below; any other UiAction type would fail that cast with ClassCastException.
		if (action instanceof AgeGateAction) {
			listViewHelper.validateAction(action);
		} else {
			ImageSharingAction imageSharingAction = (ImageSharingAction) action;
			switch (imageSharingAction) {
			case START:
				Assert.state(callerState == this || callerState == null,
						"Unknow caller state: " + callerState + ", action: "
								+ action);
				shouldShow = true;
				break;
			case BACK:
				Assert.state(callerState == this, "Unknow caller state: "
						+ callerState + ", action: " + action);
				// A false result from hideStatusView means there was no status view to dismiss, so
				// BACK becomes a CLOSE of the whole view.
				if (!listViewHelper.hideStatusView()) {
					listViewHelper.stateManager
							.fireAction(ImageSharingAction.CLOSE);
				}
				break;
			case CLOSE:
				// ImageSharingState forwards CLOSE here when it was entered from this state, which
				// is why it is an accepted caller.
				Assert.state(callerState == this
						|| callerState instanceof ImageSharingState,
						"Unknow caller state: " + callerState + ", action: "
								+ action);
				listViewHelper.hide();
				// Only a CLOSE without an accompanying object opens dialog -26; a caller that
				// passes an object closes without it.
				if (actionObject == null) {
					// FIXME back-pressed, refactor??
					listViewHelper.getMainProxy().openDialog(-26);
				}
				// Opens the show gate again so the next button press can show the view.
				shouldShow = true;
				break;
			default:
				Assert.state(callerState == this, "Unknow caller state: "
						+ callerState + ", action: " + action);
				// When the helper handles the press through the age gate, nothing else in this
				// branch runs, not even the post-click listener.
				if (listViewHelper.handleActionWithAgeGate(action, actionObject)) {					
					break;
				}
				
				// Every button except BUTTON_HARDCODED_GALLERY must pass AgeGateUtil.checkAge
				// before anything is shown.
				switch (imageSharingAction) {
				case BUTTON_HARDCODED_GALLERY:
					break;

				default:
					switch (AgeGateUtil.checkAge(listViewHelper
							.getMainProxy())) {
					// NOT_OLD_ENOUGH drops the press silently; ASK_FOR_AGE shows the screening
					// dialog and also drops this press.
					case NOT_OLD_ENOUGH:
						return;
					case ASK_FOR_AGE:
						listViewHelper.showAgeScreeningDialog();
						return;
					case DONT_ASK_FOR_AGE:
						// In debug mode the screening dialog is shown even for DONT_ASK_FOR_AGE,
						// and the press stops there.
						if (listViewHelper.getMainProxy()
								.isInDebugMode()) {
							listViewHelper.showAgeScreeningDialog();
							return;
						}
						break;
					default:
						break;
					}
					break;
				}
				
				switch (imageSharingAction) {
				case BUTTON_DEFAULT:
				case BUTTON_HARDCODED_FACEBOOK:
				case BUTTON_HARDCODED_GALLERY:
				case BUTTON_HARDCODED_MMS:
					if (shouldShow) {
						// A pre-click listener returning true consumes the press; with no listener
						// the press goes on.
						boolean consumed = listViewHelper.preButtonClickedListener != null ? listViewHelper.preButtonClickedListener.onPreButtonClicked() : false;
						if (consumed) {
							return;
						}
						
						// With the gate still open, the helper must not already be showing the
						// view; a mismatch here throws IllegalArgumentException.
						Assert.isTrue(!listViewHelper.shown,
								"Image Sharing View already shown!");
						
						boolean preparationSuccessful = listViewHelper.canShow();
						if (preparationSuccessful) {
							// The Facebook button shares without showing the view, so shouldShow
							// stays true and a later press can still show it.
							if (action != ImageSharingAction.BUTTON_HARDCODED_FACEBOOK) {
								listViewHelper.show();
								shouldShow = false;
							}
						} else {
							return;
						}
					} else {
						// Gate closed: for example, after a GALLERY press has shown the view, a
						// second press lands here and is ignored.
						return;
					}
					break;
				default:
					throwOnUnknownAction(action, callerState);
					break;
				}
				
				switch (imageSharingAction) {
				case BUTTON_HARDCODED_GALLERY:
					listViewHelper.saveImageToGallery(true);
					break;
				case BUTTON_DEFAULT:
					// A grid tap fires BUTTON_DEFAULT with the tapped SharingAppItem as
					// actionObject, and this cast depends on that.
					listViewHelper.onButtonRelease((SharingAppItem) actionObject);
					break;
				case BUTTON_HARDCODED_FACEBOOK:
					shareViaFacebook();
					break;
				case BUTTON_HARDCODED_MMS:
					listViewHelper.sendViaMMS();
					break;

				default:
					throwOnUnknownAction(action, callerState);
					break;
				}
				
				// Reached only by presses that passed every gate above, after their share call has
				// started.
				if(listViewHelper.postButtonClickedListener != null) {
					listViewHelper.postButtonClickedListener.onPostButtonClicked(action, actionObject);
				}
				
				break;
			}
		}
	}

	/**
	 * When online and checkOrRequestSession returns true, the built-in share runs at once; the
	 * callback given to it calls setExternalAppLaunched. When offline, it opens dialog -9 and
	 * fires CLOSE, which also reopens the show gate.
	 */
	private void shareViaFacebook() {
		if (Util.isOnline(listViewHelper
				.getMainProxy())) {
			if (FacebookHandler
					.checkOrRequestSession(
							listViewHelper
									.getMainProxy(),
							new FacebookHandler.FacebookInterface() {

								@Override
								public void callback() {
									listViewHelper.setExternalAppLaunched();
								}
							})) {
				listViewHelper.shareViaFBBuiltIn(false);
			}
		} else {
			listViewHelper.getMainProxy()
					.openDialog(-9);
			listViewHelper.stateManager
					.fireAction(ImageSharingAction.CLOSE);
		}
	}

	// Dependency injection.
	public void setImageSharingListViewHelper(
			ImageSharingListViewHelper listViewHelper) {
		this.listViewHelper = listViewHelper;
	}

	@Override
	public void onEnter(UiState previousState) {
		super.onEnter(previousState);

		// Registers for the two codes onEvent reacts to. onExit removes the same pair, so the two
		// lists must stay in step or the listener outlives the state.
		listViewHelper
				.getMainProxy().eventBus.addListener(-9,
				this);
		listViewHelper
				.getMainProxy().eventBus.addListener(-700,
				this);
	}

	@Override
	public void onExit(UiState nextState) {
		super.onExit(nextState);

		listViewHelper
				.getMainProxy().eventBus.removeListener(-9,
				this);
		listViewHelper
				.getMainProxy().eventBus.removeListener(-700,
				this);
	}

	@Override
	public void onEvent(int eventCode, Object params) {
		// Code -9 also opens dialog -26. Every event, including -9, is then passed to
		// FacebookHandler.onEvent, whose callback runs shareViaFacebook again.
		if (eventCode == -9) {
			listViewHelper.getMainProxy().openDialog(-26);
		}
		FacebookHandler.onEvent(eventCode, params,
				new FacebookHandler.FacebookInterface() {

					@Override
					public void callback() {
						shareViaFacebook();
					}
				});
	}
}
