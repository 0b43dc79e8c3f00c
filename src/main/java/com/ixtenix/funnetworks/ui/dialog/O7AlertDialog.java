package com.ixtenix.funnetworks.ui.dialog;

import android.content.Context;

import com.ixtenix.funnetworks.R;

/**
 * A dialog with the O7 alert layout. The caller sets the texts and listeners on getDialogView(),
 * then calls init() before it is shown.
 */
public class O7AlertDialog extends O7Dialog {

	protected final O7AlertDialogView dialogView;

	public O7AlertDialog(Context context) {
		this(context, R.layout.o7_alert_dialog);
	}

	protected O7AlertDialog(Context context, int layoutId) {
		super(context);
		dialogView = (O7AlertDialogView) getLayoutInflater().inflate(layoutId, null);
		setContentView(dialogView);
	}

	public O7AlertDialogView getDialogView() {
		return dialogView;
	}

	public void init() {
		dialogView.init(this);
	}
}
