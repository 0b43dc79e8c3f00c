package com.ixtenix.talkingfriends.gui.dialog;

import android.app.Dialog;

import com.ixtenix.funnetworks.ui.YesNoDialogCallback;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialogView;

/**
 * Negative button of the promo video dialog: answers no.
 */
public class LookAtPromoVideoDialogManager$2 implements O7AlertDialogView.OnNegativeButtonListener {

	final LookAtPromoVideoDialogManager manager;
	final YesNoDialogCallback callback;

	public LookAtPromoVideoDialogManager$2(LookAtPromoVideoDialogManager manager, YesNoDialogCallback callback) {
		this.manager = manager;
		this.callback = callback;
	}

	@Override
	public void onNegativeButton(Dialog dialog) {
		dialog.dismiss();
		if (callback != null) {
			callback.onNo();
		}
	}
}
