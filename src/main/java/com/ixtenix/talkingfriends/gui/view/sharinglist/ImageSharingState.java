/*
 * Runs the list flavour of image sharing as a UI state. Each button press goes through the age
 * gate hook and an optional pre-click listener, then straight to its share call, the post-click
 * listener and an extra share log. Unlike ImageSharingIconsState it keeps no show gate and never
 * calls AgeGateUtil.checkAge. It can be entered from that icons state and hands CLOSE back to it.
 * onEnter and onExit pair the event bus listeners, and onEvent lets FacebookHandler call
 * shareViaFacebook again.
 */
package com.ixtenix.talkingfriends.gui.view.sharinglist;

import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.gui.view.FacebookHandler;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateAction;
import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiState;

import org.springframework.util.Assert;

public class ImageSharingState extends UiState implements EventListener {
    /**
     * Injected through setImageSharingListViewHelper. It supplies the views, listeners, state
     * manager and main proxy that every method here uses, so it must be set before onEnter.
     */
    private ImageSharingListViewHelper listViewHelper;

    @Override
    public void onAction(UiAction action, Object actionObject, UiState callerState) {
        new StringBuilder().append("action = ").append(action)
                .append(", actionObject = ").append(actionObject)
                .append(", callerState = ").append(callerState);
        // Age gate actions bypass the ImageSharingAction cast; any other foreign UiAction would
        // fail that cast.
        if (action instanceof AgeGateAction) {
            listViewHelper.validateAction(action);
        } else {
            ImageSharingAction imageSharingAction = (ImageSharingAction) action;
            switch (imageSharingAction) {
                case START:
                    // The icons state is a permitted predecessor, as are this state and no state
                    // at all.
                    Assert.state(callerState == this || callerState == null
                            || callerState instanceof ImageSharingIconsState, "Unknow caller state: "
                            + callerState + ", action: " + action);
                    break;
                case BACK:
                    Assert.state(callerState == this, "Unknow caller state: " + callerState
                            + ", action: " + action);
                    // Nothing to dismiss turns BACK into a CLOSE of the whole view.
                    if (!listViewHelper.hideStatusView()) {
                        listViewHelper.stateManager.fireAction(ImageSharingAction.CLOSE);
                    }
                    break;
                case CLOSE:
                    Assert.state(callerState == this, "Unknow caller state: " + callerState
                            + ", action: " + action);
                    // The status view is dismissed first, whichever branch follows.
                    listViewHelper.hideStatusView();
                    // previousState is the state this one was entered from. When that is the icons
                    // state, CLOSE goes to it with the same actionObject, and that state hides the
                    // view, may open dialog -26 and reopens its show gate.
                    if (previousState != null &&
                            previousState instanceof ImageSharingIconsState) {
                        listViewHelper.stateManager.fireAction(previousState,
                                ImageSharingAction.CLOSE, actionObject);
                    } else {
                        // With no icons state to return to, this state hides the view itself,
                        // again opening the dialog only when CLOSE carries no object.
                        listViewHelper.hide();
                        if (actionObject == null) {
                            //FIXME back-pressed, refactor??
                            listViewHelper.getMainProxy().openDialog(-26);
                        }
                    }
                    break;
                default:
                    Assert.state(callerState == this, "Unknow caller state: " + callerState
                            + ", action: " + action);
                    // A press handled by the age gate hook skips the share call, the post-click
                    // listener and the log.
                    if (listViewHelper.handleActionWithAgeGate(action, actionObject)) {
                        break;
                    }

                    // Only the four button actions can reach this point; throwOnUnknownAction
                    // rejects anything else.
                    switch (imageSharingAction) {
                        case BUTTON_DEFAULT:
                        case BUTTON_HARDCODED_FACEBOOK:
                        case BUTTON_HARDCODED_GALLERY:
                        case BUTTON_HARDCODED_MMS:
                            // A consumed press returns before the share call, the post-click
                            // listener and logImageSharedAdditionalEvent.
                            boolean consumed = listViewHelper.preButtonClickedListener != null ? listViewHelper.preButtonClickedListener.onPreButtonClicked() : false;
                            if(consumed) {
                                return;
                            }
                            break;
                        default:
                            throwOnUnknownAction(action, callerState);
                            break;
                    }

                    // There is no age check or show gate here, so each accepted press goes
                    // straight to its share call.
                    switch (imageSharingAction) {
                        case BUTTON_HARDCODED_GALLERY:
                            listViewHelper.saveImageToGallery(true);
                            break;
                        case BUTTON_DEFAULT:
                            // The grid fires BUTTON_DEFAULT with the tapped SharingAppItem as
                            // actionObject, which this cast relies on.
                            listViewHelper.onButtonRelease((SharingAppItem) actionObject);
                            break;
                        case BUTTON_HARDCODED_FACEBOOK:
                            shareViaFacebook();
                            break;
                        case BUTTON_HARDCODED_MMS:
                            listViewHelper.sendViaMMS();
                            break;

                        default:
                            break;
                    }

                    if(listViewHelper.postButtonClickedListener != null) {
                        listViewHelper.postButtonClickedListener.onPostButtonClicked(action, actionObject);
                    }

                    // Logged for every press that reached a share call, even when that call only
                    // opened a dialog, as happens offline in shareViaFacebook.
                    listViewHelper.logImageSharedAdditionalEvent();

                    break;
            }
        }
    }

    /**
     * Makes the same online and session checks as the icons state, but when offline it only opens
     * dialog -9 and leaves the view open instead of firing CLOSE.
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
        }
    }

    //Dependency injection.
    public void setImageSharingListViewHelper(ImageSharingListViewHelper listViewHelper) {
        this.listViewHelper = listViewHelper;
    }

    @Override
    public void onEnter(UiState previousState) {
        super.onEnter(previousState);

        // Must mirror the removals in onExit, or this state keeps receiving events after it exits.
        listViewHelper.getMainProxy().eventBus.addListener(
                -9, this);
        listViewHelper.getMainProxy().eventBus.addListener(
                -700, this);
    }

    @Override
    public void onExit(UiState nextState) {
        super.onExit(nextState);

        listViewHelper.getMainProxy().eventBus.removeListener(-9,
                this);
        listViewHelper.getMainProxy().eventBus.removeListener(-700,
                this);
    }

    @Override
    public void onEvent(int eventCode, Object params) {
        // Every event, not only -9, is passed to FacebookHandler.onEvent, whose callback runs
        // shareViaFacebook again.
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
