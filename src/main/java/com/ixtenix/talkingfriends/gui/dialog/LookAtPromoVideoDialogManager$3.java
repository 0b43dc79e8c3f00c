package com.ixtenix.talkingfriends.gui.dialog;

import android.content.DialogInterface;

import com.ixtenix.funnetworks.ui.YesNoDialogCallback;

/**
 * Cancel of the promo video dialog.
 */
public class LookAtPromoVideoDialogManager$3 implements DialogInterface.OnCancelListener {

	final LookAtPromoVideoDialogManager manager;
	final YesNoDialogCallback callback;

	public LookAtPromoVideoDialogManager$3(LookAtPromoVideoDialogManager manager, YesNoDialogCallback callback) {
		this.manager = manager;
		this.callback = callback;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (callback != null) {
			callback.onCancel();
		}
	}
}
