package com.ixtenix.talkingfriends.gui.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.ixtenix.talkingfriends.MainProxy;

/**
 * Owner of the promo video dialog that CommonDialogManager builds; its listeners are the top-level
 * classes LookAtPromoVideoDialogManager$1..$4, so this class holds no anonymous class.
 */
public class LookAtPromoVideoDialogManager {

	public MainProxy mainProxy;

	public LookAtPromoVideoDialogManager(MainProxy mainProxy) {
		this.mainProxy = mainProxy;
	}

	/**
	 * Marks the stored promo video as watched ("promoVideo"/<url>) and opens it.
	 */
	void openPromoVideo() {
		String url = mainProxy.getSharedPreferences("prefs", 0).getString("promoVideoUrl", null);
		if (url == null) {
			return;
		}
		mainProxy.getSharedPreferences("promoVideo", 0).edit().putBoolean(url, true).commit();
		try {
			mainProxy.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			// no app can play it
		}
	}
}
