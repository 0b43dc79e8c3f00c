/*
 * Builds an O7AlertDialog with a title, a message and yes/no buttons wired to a
 * YesNoDialogCallback, initialised and ready to show.
 */
package com.ixtenix.talkingfriends.gui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.ixtenix.funnetworks.ui.YesNoDialogCallback;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialog;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialogView;

public class CommonYesNoDialogFactory {

	/**
	 * A dialog with yes and no buttons; each dismisses it and answers the callback, and cancelling
	 * it (Back) calls onCancel.
	 */
	public static Dialog createYesNoDialog(Activity activity, int titleRes, int messageRes, final YesNoDialogCallback callback) {
		O7AlertDialog dialog = new O7AlertDialog(activity);
		O7AlertDialogView view = dialog.getDialogView();
		// Unlike createOkDialog, the title is always set; there is no -1 case that leaves it out.
		view.setTitle(titleRes);
		view.setMessage(messageRes);
		view.setOnPositiveButtonListener(new O7AlertDialogView.OnPositiveButtonListener() {
			@Override
			public void onPositiveButton(Dialog d) {
				// Dismissing does not fire the cancel listener, so each answer reaches the
				// callback only once: onYes here, not onCancel as well.
				d.dismiss();
				callback.onYes();
			}
		});
		view.setOnNegativeButtonListener(new O7AlertDialogView.OnNegativeButtonListener() {
			@Override
			public void onNegativeButton(Dialog d) {
				d.dismiss();
				callback.onNo();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				callback.onCancel();
			}
		});
		dialog.init();
		return dialog;
	}
}
