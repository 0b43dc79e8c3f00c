package com.ixtenix.talkingfriends.gui.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ixtenix.funnetworks.ui.YesNoDialogCallback;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialogView;
import com.ixtenix.talkingfriends.Analytics;
import com.ixtenix.talkingfriends.MainProxy;

/**
 * Owner of the promo video dialog that CommonDialogManager builds, and of that dialog's listeners.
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

	/**
	 * Positive button of the promo video dialog: opens the video and answers yes.
	 */
	public static class PositiveButtonListener implements O7AlertDialogView.OnPositiveButtonListener {

		final LookAtPromoVideoDialogManager manager;
		final YesNoDialogCallback callback;

		public PositiveButtonListener(LookAtPromoVideoDialogManager manager, YesNoDialogCallback callback) {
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

	/**
	 * Negative button of the promo video dialog: answers no.
	 */
	public static class NegativeButtonListener implements O7AlertDialogView.OnNegativeButtonListener {

		final LookAtPromoVideoDialogManager manager;
		final YesNoDialogCallback callback;

		public NegativeButtonListener(LookAtPromoVideoDialogManager manager, YesNoDialogCallback callback) {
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

	/**
	 * Cancel of the promo video dialog.
	 */
	public static class CancelListener implements DialogInterface.OnCancelListener {

		final LookAtPromoVideoDialogManager manager;
		final YesNoDialogCallback callback;

		public CancelListener(LookAtPromoVideoDialogManager manager, YesNoDialogCallback callback) {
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

	/**
	 * Logs each showing of the promo video dialog.
	 */
	public static class ShowListener implements DialogInterface.OnShowListener {

		final LookAtPromoVideoDialogManager manager;

		public ShowListener(LookAtPromoVideoDialogManager manager) {
			this.manager = manager;
		}

		@Override
		public void onShow(DialogInterface dialog) {
			Analytics.logEvent("PromoVideo", new Object[] {"dialog", "shown"});
		}
	}
}
