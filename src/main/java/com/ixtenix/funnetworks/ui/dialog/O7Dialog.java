package com.ixtenix.funnetworks.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog without a title bar whose content is one of the O7 dialog views. Several dismiss
 * listeners can be added. softPause tells the dialog manager to pause the game while it is
 * shown; promoActive that it counts as a promotion.
 */
public class O7Dialog extends android.app.Dialog {

	public boolean softPause;
	public boolean promoActive;

	private final List<DialogInterface.OnDismissListener> dismissListeners = new ArrayList<DialogInterface.OnDismissListener>();

	public O7Dialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				for (DialogInterface.OnDismissListener listener : new ArrayList<DialogInterface.OnDismissListener>(dismissListeners)) {
					listener.onDismiss(dialog);
				}
			}
		});
	}

	public void setSoftPause(boolean softPause) {
		this.softPause = softPause;
	}

	public void addOnDismissListener(DialogInterface.OnDismissListener listener) {
		dismissListeners.add(listener);
	}
}
