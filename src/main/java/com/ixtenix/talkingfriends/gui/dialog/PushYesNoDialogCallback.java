package com.ixtenix.talkingfriends.gui.dialog;

import com.ixtenix.talkingfriends.Analytics;
import com.ixtenix.talkingfriends.MainProxy;

/**
 * Callback of the push opt-in dialogs: records the user's choice, then reports the answer like
 * SimpleYesNoDialogCallback. PushNotifications itself stores the setting and registers.
 */
public class PushYesNoDialogCallback extends SimpleYesNoDialogCallback {

	public PushYesNoDialogCallback(MainProxy mainProxy, int dialogId) {
		super(mainProxy, dialogId);
	}

	@Override
	public void onYes() {
		Analytics.logEvent("PushNotifications", new Object[] {"subscribed", "yes"});
		super.onYes();
	}

	@Override
	public void onNo() {
		Analytics.logEvent("PushNotifications", new Object[] {"subscribed", "no"});
		super.onNo();
	}

	@Override
	public void onCancel() {
		Analytics.logEvent("PushNotifications", new Object[] {"subscribed", "no"});
		super.onCancel();
	}
}
