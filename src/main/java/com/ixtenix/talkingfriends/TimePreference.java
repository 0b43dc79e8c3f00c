/*
 * A DialogPreference whose dialog is a TimePicker. Binding the dialog loads the persisted "HH:mm"
 * into the picker. Closing with OK formats the picker's time back, lets the change listener veto
 * it and persists it. The optional callback hears every close.
 */
package com.ixtenix.talkingfriends;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * A time of day picked in a dialog, stored as "HH:mm" (the daily reminder time).
 */
public class TimePreference extends DialogPreference {

	public interface OnDialogClosedInterface {
		void onDialogClosed(boolean positiveResult);
	}

	private TimePicker picker;

	private OnDialogClosedInterface onDialogClosed;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnDialogClosed(OnDialogClosedInterface onDialogClosed) {
		this.onDialogClosed = onDialogClosed;
	}

	@Override
	protected View onCreateDialogView() {
		picker = new TimePicker(getContext());
		return picker;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// Uses "12:00" when nothing is stored. A stored value without two numeric parts split by
		// ":" throws here.
		String[] time = getPersistedString("12:00").split(":");
		picker.setHour(Integer.parseInt(time[0]));
		picker.setMinute(Integer.parseInt(time[1]));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Locale.US keeps the digits ASCII; 9:05 becomes "09:05".
			String time = String.format(Locale.US, "%02d:%02d", picker.getHour(), picker.getMinute());
			if (callChangeListener(time)) {
				persistString(time);
			}
		}
		// Runs on cancel too, and after persisting on OK.
		if (onDialogClosed != null) {
			onDialogClosed.onDialogClosed(positiveResult);
		}
	}
}
