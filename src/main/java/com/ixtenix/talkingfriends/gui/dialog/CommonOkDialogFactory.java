package com.ixtenix.talkingfriends.gui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.ixtenix.funnetworks.ui.dialog.O7AlertDialog;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialogView;

public class CommonOkDialogFactory {

	/**
	 * A dialog with one OK button. titleRes -1 leaves the title out. OK dismisses the dialog and
	 * answers the callback; cancelling it (Back) cancels the callback.
	 */
	public static Dialog createOkDialog(Activity activity, int titleRes, int messageRes, final SimpleOkDialogCallback callback) {
		O7AlertDialog dialog = new O7AlertDialog(activity);
		O7AlertDialogView view = dialog.getDialogView();
		if (titleRes != -1) {
			view.setTitle(titleRes);
		}
		view.setMessage(messageRes);
		view.setOnNeutralButtonListener(new O7AlertDialogView.OnNeutralButtonListener() {
			@Override
			public void onNeutralButton(Dialog d) {
				d.dismiss();
				callback.onOk();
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
