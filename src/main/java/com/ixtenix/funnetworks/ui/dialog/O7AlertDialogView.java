/*
 * Builds the body of an alert dialog. The setters fill the title and message views and store up to
 * four button listeners. init, called by O7AlertDialog.init with the owning dialog, then binds
 * those listeners to the layout's buttons. Which buttons show is fixed when init runs, from the
 * listeners set at that moment, so listeners must be set before init. The click handlers read the
 * listener fields when a click happens and pass them the dialog. Closing the dialog is left to
 * each listener, except for the close button's default.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.R;

/**
 * The content of an O7AlertDialog: a title, a message and the positive, negative, neutral and
 * close buttons. init shows each of the first three only when it has a listener; the close button
 * cancels the dialog unless it has a listener of its own.
 */
public class O7AlertDialogView extends LinearLayout {

	public interface OnPositiveButtonListener {
		void onPositiveButton(Dialog dialog);
	}

	public interface OnNegativeButtonListener {
		void onNegativeButton(Dialog dialog);
	}

	public interface OnNeutralButtonListener {
		void onNeutralButton(Dialog dialog);
	}

	public interface OnCloseButtonListener {
		void onCloseButton(Dialog dialog);
	}

	private OnPositiveButtonListener onPositiveButtonListener;
	private OnNegativeButtonListener onNegativeButtonListener;
	private OnNeutralButtonListener onNeutralButtonListener;
	private OnCloseButtonListener onCloseButtonListener;

	public O7AlertDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTitle(int resId) {
		// The title is made visible only here. A dialog whose setTitle is never called keeps
		// whatever visibility the layout gives the title view.
		TextView title = (TextView) findViewById(R.id.o7DialogTitle);
		title.setText(resId);
		title.setVisibility(View.VISIBLE);
	}

	public void setMessage(int resId) {
		((TextView) findViewById(R.id.o7DialogMessage)).setText(resId);
	}

	public void setMessage(String message) {
		((TextView) findViewById(R.id.o7DialogMessage)).setText(message);
	}

	public void setOnPositiveButtonListener(OnPositiveButtonListener listener) {
		this.onPositiveButtonListener = listener;
	}

	public void setOnNegativeButtonListener(OnNegativeButtonListener listener) {
		this.onNegativeButtonListener = listener;
	}

	public void setOnNeutralButtonListener(OnNeutralButtonListener listener) {
		this.onNeutralButtonListener = listener;
	}

	public void setOnCloseButtonListener(OnCloseButtonListener listener) {
		this.onCloseButtonListener = listener;
	}

	/**
	 * Package-private, reached through O7AlertDialog.init. The dialog is captured by the handlers
	 * so each listener receives it. A null listener makes bindButton hide that button and leave it
	 * without a handler. The close button always gets a handler, so it is shown whenever the
	 * layout has it.
	 */
	void init(final Dialog dialog) {
		bindButton(R.id.o7DialogButtonPositive, onPositiveButtonListener == null ? null : new OnClickListener() {
			public void onClick(View v) {
				onPositiveButtonListener.onPositiveButton(dialog);
			}
		});
		bindButton(R.id.o7DialogButtonNegative, onNegativeButtonListener == null ? null : new OnClickListener() {
			public void onClick(View v) {
				onNegativeButtonListener.onNegativeButton(dialog);
			}
		});
		bindButton(R.id.o7DialogButtonNeutral, onNeutralButtonListener == null ? null : new OnClickListener() {
			public void onClick(View v) {
				onNeutralButtonListener.onNeutralButton(dialog);
			}
		});
		bindButton(R.id.o7DialogButtonClose, new OnClickListener() {
			public void onClick(View v) {
				if (onCloseButtonListener != null) {
					onCloseButtonListener.onCloseButton(dialog);
				} else {
					// cancel rather than dismiss, so a cancel listener set on the dialog runs
					// before the dialog is dismissed.
					dialog.cancel();
				}
			}
		});
	}

	/**
	 * A layout without the given id is skipped rather than failing, so a subclass layout may leave
	 * buttons out. Example: with a null listener the button is GONE and has no click handler; with
	 * one it is VISIBLE.
	 */
	private void bindButton(int id, OnClickListener listener) {
		View button = findViewById(id);
		if (button != null) {
			button.setOnClickListener(listener);
			button.setVisibility(listener == null ? View.GONE : View.VISIBLE);
		}
	}
}
