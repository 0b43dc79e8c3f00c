/*
 * Checks the parental gate: the dialog shows three numbers as words and passes only when the same
 * digits are typed on its keypad. open installs a listener that stores the result in finished and
 * dismisses the dialog. asked turns the shown words back into digits through the
 * dialog_parental_numbers array, and type clicks the key with a given digit. Three dialogs cover
 * the right answer, one wrong digit, and closing before finishing.
 */
package com.ixtenix.funnetworks.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtenix.funnetworks.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class O7ParentalGateDialogTest {

	/**
	 * Result from the last opened dialog's listener; null means the input never finished.
	 */
	private Boolean finished;

	@Test
	public void passesOnTheAskedNumberAndFailsOnAnotherOrNoAnswer() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		O7ParentalGateDialog right = open(activity);
		for (int digit : asked(right)) {
			type(right, digit);
		}
		assertEquals(Boolean.TRUE, finished);
		assertEquals(Boolean.TRUE, right.dialogView.getPassed());

		O7ParentalGateDialog wrong = open(activity);
		int[] asked = asked(wrong);
		type(wrong, asked[0]);
		// Shifts the second digit by one, wrapping 9 to 0, so exactly one digit is wrong.
		type(wrong, (asked[1] + 1) % 10);
		type(wrong, asked[2]);
		assertEquals(Boolean.FALSE, finished);
		assertEquals(Boolean.FALSE, wrong.dialogView.getPassed());

		O7ParentalGateDialog closed = open(activity);
		// One digit is typed and the dialog is then closed, so neither the listener nor getPassed
		// has a result.
		type(closed, asked(closed)[0]);
		closed.findViewById(R.id.o7DialogButtonClose).performClick();
		assertFalse(closed.isShowing());
		assertNull(finished);
		assertNull(closed.dialogView.getPassed());
	}

	private O7ParentalGateDialog open(Activity activity) {
		finished = null;
		O7ParentalGateDialog dialog = new O7ParentalGateDialog(activity);
		dialog.dialogView.setOnInputFinishedListener(new O7ParentalGateDialogView.OnInputFinishedListener() {
			public void onInputFinished(Dialog d, boolean passed) {
				finished = passed;
				d.dismiss();
			}
		});
		dialog.show();
		return dialog;
	}

	private static int[] asked(Dialog dialog) {
		// A digit is the index of its word in the array; for example, the word at index 7 gives 7,
		// and a word not in the array gives -1.
		List<String> words = Arrays.asList(dialog.getContext().getResources().getStringArray(R.array.dialog_parental_numbers));
		int[] ids = {R.id.o7DialogParentNumberShowFirst, R.id.o7DialogParentNumberShowSecond, R.id.o7DialogParentNumberShowThird};
		int[] digits = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			digits[i] = words.indexOf(((TextView) dialog.findViewById(ids[i])).getText().toString());
		}
		return digits;
	}

	private static void type(Dialog dialog, int digit) {
		// Keys are spread over two layouts; the first key whose label equals the digit is clicked.
		for (int layoutId : new int[] {R.id.o7DialogParentButtonsLayout1, R.id.o7DialogParentButtonsLayout2}) {
			ViewGroup keys = (ViewGroup) dialog.findViewById(layoutId);
			for (int i = 0; i < keys.getChildCount(); i++) {
				if (((TextView) keys.getChildAt(i)).getText().toString().equals(String.valueOf(digit))) {
					keys.getChildAt(i).performClick();
					return;
				}
			}
		}
		// Reached when no key shows that digit, for example for the -1 that asked gives for an
		// unknown word.
		throw new AssertionError("no key " + digit);
	}
}
