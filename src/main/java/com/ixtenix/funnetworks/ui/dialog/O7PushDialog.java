package com.ixtenix.funnetworks.ui.dialog;

import android.content.Context;

import com.ixtenix.funnetworks.R;

/**
 * The push opt-in dialog: its neutral button accepts, its close button refuses.
 */
public class O7PushDialog extends O7AlertDialog {

	public O7PushDialog(Context context) {
		super(context, R.layout.o7_dialog_push);
	}

	@Override
	public O7PushDialogView getDialogView() {
		return (O7PushDialogView) dialogView;
	}
}
