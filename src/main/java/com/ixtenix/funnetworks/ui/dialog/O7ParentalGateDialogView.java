/*
 * Runs a three-digit check. init draws each asked digit at random as an index into the word array,
 * shows that word, and records the digit in asked. Each keypad tap appends the key's text to
 * entered and fills the matching input slot. When the third digit arrives, enterDigit compares the
 * two strings once and sets passed; after that, keys and clear do nothing. The result goes to the
 * listener if one is set, otherwise the dialog is dismissed.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.R;

import java.util.Random;

/**
 * The parental gate: three digits are asked in words (R.array.dialog_parental_numbers, the word
 * of each digit at its index) and must be typed on the keypad. The third digit finishes the
 * input: getPassed() is then true or false; it stays null while nothing was answered.
 */
public class O7ParentalGateDialogView extends LinearLayout {

	public interface OnInputFinishedListener {
		void onInputFinished(Dialog dialog, boolean passed);
	}

	private static final int[] ASKED_IDS = {R.id.o7DialogParentNumberShowFirst, R.id.o7DialogParentNumberShowSecond, R.id.o7DialogParentNumberShowThird};
	private static final int[] INPUT_IDS = {R.id.o7DialogParentNumberInputFirst, R.id.o7DialogParentNumberInputSecond, R.id.o7DialogParentNumberInputThird};

	/**
	 * Each drawn index is appended as text. Example: draws 4, 0 and 7 give "407".
	 */
	private final StringBuilder asked = new StringBuilder();
	/**
	 * Holds the typed key labels, compared as text with asked, so the labels must read as the same
	 * digits.
	 */
	private final StringBuilder entered = new StringBuilder();
	/**
	 * Stays null until the third digit. The three states of Boolean let the clear button and
	 * enterDigit tell "still answering" apart from "finished".
	 */
	private Boolean passed;
	private OnInputFinishedListener onInputFinishedListener;
	private Dialog dialog;

	public O7ParentalGateDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void init(final Dialog dialog) {
		this.dialog = dialog;
		String[] words = getResources().getStringArray(R.array.dialog_parental_numbers);
		Random random = new Random();
		for (int id : ASKED_IDS) {
			// nextInt(words.length) yields 0 to length-1, so each digit indexes a word in the
			// array.
			int digit = random.nextInt(words.length);
			asked.append(digit);
			((TextView) findViewById(id)).setText(words[digit]);
		}

		// One listener serves every key, and the key's shown text is the digit entered. Each child
		// of the two key rows must therefore be a TextView.
		OnClickListener keyListener = new OnClickListener() {
			public void onClick(View key) {
				enterDigit(((TextView) key).getText().toString());
			}
		};
		for (int layoutId : new int[] {R.id.o7DialogParentButtonsLayout1, R.id.o7DialogParentButtonsLayout2}) {
			ViewGroup keys = (ViewGroup) findViewById(layoutId);
			for (int i = 0; i < keys.getChildCount(); i++) {
				keys.getChildAt(i).setOnClickListener(keyListener);
			}
		}
		findViewById(R.id.o7DialogParentNumberInputClear).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clearing is allowed only before the result is decided.
				if (passed == null) {
					entered.setLength(0);
					for (int id : INPUT_IDS) {
						((TextView) findViewById(id)).setText("");
					}
				}
			}
		});
		findViewById(R.id.o7DialogButtonClose).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	private void enterDigit(String digit) {
		if (passed != null) {
			return;
		}
		((TextView) findViewById(INPUT_IDS[entered.length()])).setText(digit);
		entered.append(digit);
		if (entered.length() < INPUT_IDS.length) {
			return;
		}
		// Example: with asked "407", typing 4, 0, 8 gives false. There is no retry, since passed
		// stays set.
		passed = entered.toString().equals(asked.toString());
		if (onInputFinishedListener != null) {
			onInputFinishedListener.onInputFinished(dialog, passed);
		} else {
			dialog.dismiss();
		}
	}

	public void setOnInputFinishedListener(OnInputFinishedListener listener) {
		this.onInputFinishedListener = listener;
	}

	public Boolean getPassed() {
		return passed;
	}
}
