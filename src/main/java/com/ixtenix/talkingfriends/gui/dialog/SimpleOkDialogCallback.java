package com.ixtenix.talkingfriends.gui.dialog;

import com.ixtenix.talkingfriends.MainProxy;

/**
 * Reports the answer of a one-button dialog to the dialog manager by the dialog's id.
 */
public class SimpleOkDialogCallback {

	protected final MainProxy mainProxy;
	protected final int dialogId;

	public SimpleOkDialogCallback(MainProxy mainProxy, int dialogId) {
		this.mainProxy = mainProxy;
		this.dialogId = dialogId;
	}

	public void onOk() {
		mainProxy.onDialogAnswered(dialogId);
	}

	public void onCancel() {
		mainProxy.onDialogCanceled(dialogId);
	}
}
