package com.ixtenix.talkingfriends.gui.dialog;

import com.ixtenix.talkingfriends.MainProxy;

/**
 * Spaces out promo dialogs: CommonDialogManager shows one only when none was answered this
 * session and the last answer, stored in "promoDialog"/"nAnswered", is 36 hours old.
 */
public class LessIntrusivePromoDialogHelper {

	public MainProxy mainProxy;
	public int shownThisSession = 0;

	public LessIntrusivePromoDialogHelper(MainProxy mainProxy) {
		this.mainProxy = mainProxy;
	}

	public void dialogAnswered() {
		shownThisSession++;
		mainProxy.getSharedPreferences("promoDialog", 0).edit()
				.putLong("nAnswered", System.currentTimeMillis()).commit();
	}
}
