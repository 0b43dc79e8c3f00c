package com.ixtenix.funnetworks.ui.dialog;

import android.content.Context;

import com.ixtenix.funnetworks.R;

/**
 * The parental gate dialog; dialogView tells whether it was passed.
 */
public class O7ParentalGateDialog extends O7Dialog {

	public final O7ParentalGateDialogView dialogView;

	public O7ParentalGateDialog(Context context) {
		super(context);
		dialogView = (O7ParentalGateDialogView) getLayoutInflater().inflate(R.layout.o7_dialog_parental_gate, null);
		setContentView(dialogView);
		dialogView.init(this);
	}
}
