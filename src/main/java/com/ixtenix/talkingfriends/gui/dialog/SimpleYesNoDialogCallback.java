package com.ixtenix.talkingfriends.gui.dialog;

import com.ixtenix.funnetworks.ui.YesNoDialogCallback;
import com.ixtenix.talkingfriends.MainProxy;

/**
 * Reports the answer of a yes/no dialog to the dialog manager by the dialog's id: yes and no
 * answer it, cancel cancels it. Subclasses add their action and call super.
 */
public class SimpleYesNoDialogCallback implements YesNoDialogCallback {

	protected final MainProxy mainProxy;
	protected final int dialogId;

	public SimpleYesNoDialogCallback(MainProxy mainProxy, int dialogId) {
		this.mainProxy = mainProxy;
		this.dialogId = dialogId;
	}

	@Override
	public void onYes() {
		mainProxy.onDialogAnswered(dialogId);
	}

	@Override
	public void onNo() {
		mainProxy.onDialogAnswered(dialogId);
	}

	@Override
	public void onCancel() {
		mainProxy.onDialogCanceled(dialogId);
	}
}
