package com.ixtenix.talkingfriends.gui.dialog;

import android.app.Dialog;

import com.ixtenix.funnetworks.ui.YesNoDialogCallback;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialogView;

/**
 * Positive button of the promo video dialog: opens the video and answers yes.
 */
public class LookAtPromoVideoDialogManager$1 implements O7AlertDialogView.OnPositiveButtonListener {

	final LookAtPromoVideoDialogManager manager;
	final YesNoDialogCallback callback;

	public LookAtPromoVideoDialogManager$1(LookAtPromoVideoDialogManager manager, YesNoDialogCallback callback) {
		this.manager = manager;
		this.callback = callback;
	}

	@Override
	public void onPositiveButton(Dialog dialog) {
		dialog.dismiss();
		manager.openPromoVideo();
		if (callback != null) {
			callback.onYes();
		}
	}
}
