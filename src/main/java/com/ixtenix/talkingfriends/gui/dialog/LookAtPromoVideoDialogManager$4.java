package com.ixtenix.talkingfriends.gui.dialog;

import android.content.DialogInterface;

import com.ixtenix.talkingfriends.Analytics;

/**
 * Logs each showing of the promo video dialog.
 */
public class LookAtPromoVideoDialogManager$4 implements DialogInterface.OnShowListener {

	final LookAtPromoVideoDialogManager manager;

	public LookAtPromoVideoDialogManager$4(LookAtPromoVideoDialogManager manager) {
		this.manager = manager;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		Analytics.logEvent("PromoVideo", new Object[] {"dialog", "shown"});
	}
}
