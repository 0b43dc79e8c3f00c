/*
 * Checks that switching child mode off goes through the parental gate dialog (-23). A wrong answer
 * leaves child mode on and the switch checked, and a right one turns it off and hides the view.
 * answerGate reads the three number words the gate shows, maps each to a digit by its index in the
 * dialog's string array, and presses the matching keys through press.
 */
package com.ixtenix.talkingfriends.gui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.gui.Switch;
import com.ixtenix.tomformessenger.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChildModeOffViewTest {

	@Test
	public void theSwitchTurnsChildModeOffOnlyBehindARightParentalGateAnswer() {
		Main main = Device.startProgram();
		// Child mode is stored as on before the view opens, so the switch starts checked.
		main.getAppPrefs().edit().putBoolean("childMode", true).commit();
		main.getChildModeOffView().open();
		Switch childMode = (Switch) main.findViewById(R.id.childModeOffCheckbox);
		assertTrue(childMode.isChecked());

		// Unchecking the switch brings up the gate. After a wrong answer the switch is found
		// checked again.
		childMode.setChecked(false);
		answerGate(main, false);
		assertTrue(TalkingFriendsApplication.isChildMode());
		assertTrue(childMode.isChecked());
		// A wrong answer also closes the gate.
		assertFalse(main.dialogManager.shownDialogs.containsKey(-23));

		childMode.setChecked(false);
		answerGate(main, true);
		assertFalse(TalkingFriendsApplication.isChildMode());
		assertEquals(View.GONE, main.findViewById(R.id.childModeDialogLayout).getVisibility());
	}

	/**
	 * Types the three numbers the gate asks for, the second one wrong unless right is set.
	 */
	private static void answerGate(Main main, boolean right) {
		Dialog gate = main.dialogManager.shownDialogs.get(-23);
		// A word's index in this array is taken as its digit, so the array must list the numbers
		// from zero upward.
		List<String> words = Arrays.asList(main.getResources().getStringArray(R.array.dialog_parental_numbers));
		int[] asked = {R.id.o7DialogParentNumberShowFirst, R.id.o7DialogParentNumberShowSecond, R.id.o7DialogParentNumberShowThird};
		for (int i = 0; i < asked.length; i++) {
			int digit = words.indexOf(((TextView) gate.findViewById(asked[i])).getText().toString());
			// A wrong answer changes only the second digit, by adding one and wrapping 9 to 0.
			press(gate, right || i != 1 ? digit : (digit + 1) % 10);
		}
		// Drains the looper so that work posted after the last key runs before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void press(Dialog gate, int digit) {
		// Searches both key rows for the first key whose text is the digit and clicks it; the
		// helper fails if no key shows the digit.
		for (int layoutId : new int[] {R.id.o7DialogParentButtonsLayout1, R.id.o7DialogParentButtonsLayout2}) {
			ViewGroup keys = (ViewGroup) gate.findViewById(layoutId);
			for (int i = 0; i < keys.getChildCount(); i++) {
				if (((TextView) keys.getChildAt(i)).getText().toString().equals(String.valueOf(digit))) {
					keys.getChildAt(i).performClick();
					return;
				}
			}
		}
		throw new AssertionError("no key " + digit);
	}
}
