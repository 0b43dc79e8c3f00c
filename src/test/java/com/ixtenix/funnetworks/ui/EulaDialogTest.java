/*
 * Checks the EULA dialog from showEulaMain. Declining finishes the activity, and a new activity is
 * still shown the dialog afterwards. Accepting dismisses the dialog and leaves the activity
 * running. After acceptance, a further call shows nothing.
 */
package com.ixtenix.funnetworks.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EulaDialogTest {

	@Test
	public void declineFinishesTheAppAndAcceptIsAskedOnce() {
		Activity declining = Robolectric.buildActivity(Activity.class).setup().get();
		EulaDialog.showEulaMain(declining);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idles the main looper so the click's handling runs before the activity is checked for
		// finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(declining.isFinishing());

		Activity accepting = Robolectric.buildActivity(Activity.class).setup().get();
		EulaDialog.showEulaMain(accepting);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(accepting.isFinishing());

		// Clears the latest dialog, so a null result proves that no new dialog was made.
		ShadowDialog.reset();
		EulaDialog.showEulaMain(accepting);
		assertNull(ShadowDialog.getLatestDialog());
	}
}
