/*
 * Checks that the birth year picked in the age gate dialog (-25) is stored and decides later age
 * checks. Before any answer, the check says not to ask; a year exactly MINIMUM_AGE years back
 * counts as old enough, and one year later does not. The answer helper sets the picker, presses OK
 * and checks that the dialog has closed and the game has resumed.
 */
package com.ixtenix.talkingfriends.gui.view.agegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.gui.view.Device;
import com.ixtenix.tomformessenger.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AgeGateDialogTest {

	@Test
	public void theBirthYearGivenIsStoredAndLaterChecksReadIt() {
		Main main = Device.startProgram();
		int year = Calendar.getInstance().get(Calendar.YEAR);
		assertEquals(AgeGateUtil.AgeCheckResult.DONT_ASK_FOR_AGE, AgeGateUtil.checkAge(main));

		// A birth year exactly MINIMUM_AGE years before the current year is the boundary that
		// passes.
		answer(main, year - AgeGateUtil.MINIMUM_AGE);
		assertEquals(AgeGateUtil.AgeCheckResult.IS_OLD_ENOUGH, AgeGateUtil.checkAge(main));

		// Clearing the default preferences removes the stored answer, so the gate can be answered
		// afresh.
		PreferenceManager.getDefaultSharedPreferences(main).edit().clear().commit();
		// One year later than the boundary is the first year that fails.
		answer(main, year - AgeGateUtil.MINIMUM_AGE + 1);
		assertEquals(AgeGateUtil.AgeCheckResult.NOT_OLD_ENOUGH, AgeGateUtil.checkAge(main));
		// Once a year is stored, getAgeCheckResult agrees with checkAge.
		assertEquals(AgeGateUtil.AgeCheckResult.NOT_OLD_ENOUGH, AgeGateUtil.getAgeCheckResult(main));
	}

	private static void answer(Main main, int birthYear) {
		AgeGateDialog dialog = (AgeGateDialog) main.openDialog(-25);
		dialog.ageGateView.picker.setValue(birthYear);
		dialog.findViewById(R.id.sharingAgeScreeningButtonOk).performClick();
		// Draining the looper lets the dialog's dismissal run before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(main.dialogManager.shownDialogs.containsKey(-25));
		assertFalse(main.appSoftPaused);
	}
}
