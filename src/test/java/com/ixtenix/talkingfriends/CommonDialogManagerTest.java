/*
 * Drives a series of dialog ids through Main.openDialog and checks that pressing each one's answer
 * button removes it from the dialog manager's shownDialogs map and leaves the game unpaused. The
 * answer and click helpers hold that check, so each dialog is opened, answered and verified in one
 * call. Values stored in preferences at the start give the email, promo video and push dialogs the
 * data they use.
 */
package com.ixtenix.talkingfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import com.ixtenix.talkingfriends.gui.view.Device;
import com.ixtenix.tomformessenger.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonDialogManagerTest {

	@Test
	public void eachDialogOpensAndItsAnswerClosesItAndResumesTheGame() {
		Main main = Device.startProgram();
		// The email, promo video address and push setting are stored before any dialog opens, so
		// that dialogs opened later find them. The promo address is the one the knockdown answer
		// later opens.
		main.getSharedPreferences("prefs", 0).edit().putString("subscriptionEmail", "parent@example.com")
				.putString("promoVideoUrl", "http://video.example/promo").putString("pnp", "push").commit();
		answer(main, -17, R.id.o7DialogButtonNegative);
		answer(main, -4, R.id.o7DialogButtonNegative);

		// the newsletter's yes after the age gate said "too young" still answers it
		Dialog newsletter = main.openDialog(-3);
		// The age result is changed after the newsletter dialog is already open, so the click runs
		// against the new value rather than the one present when the dialog opened.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("ageScreenOldEnough", false).commit();
		click(main, -3, newsletter, R.id.o7DialogButtonPositive);

		// the knockdown promo falls back to the promo video: yes opens it and marks it seen
		answer(main, -5, R.id.o7DialogButtonPositive);
		assertEquals("http://video.example/promo", shadowOf(main).getNextStartedActivity().getDataString());
		// The seen flag is stored in the "promoVideo" preferences file, keyed by the video address
		// itself.
		assertTrue(main.getSharedPreferences("promoVideo", 0).getBoolean("http://video.example/promo", false));

		// With no active network and no external storage, the neutral answers below must still
		// close their dialogs.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Each id here is answered with its neutral button. Because click first checks that the
		// button is visible, a dialog that hides it fails at that step.
		for (int id : new int[] {-22, -18, -11, -10, -9, -8, -230}) {
			answer(main, id, R.id.o7DialogButtonNeutral);
		}
		// the push question is followed by the child mode question
		main.openDialog(-19).findViewById(R.id.o7DialogButtonNeutral).performClick();
		// The follow-up dialog is taken from the shown map, not opened, since the push answer
		// already showed it.
		click(main, -16, main.dialogManager.shownDialogs.get(-16), R.id.o7DialogButtonNegative);
		assertFalse(main.dialogManager.shownDialogs.containsKey(-19));
		answer(main, -2, R.id.o7DialogButtonNeutral);
		// a dialog the caller builds and answers itself
		main.showDialogWith(-21, new Dialog(main));
		main.onDialogAnswered(-21);
		assertFalse(main.dialogManager.shownDialogs.containsKey(-21));
		assertFalse(main.appSoftPaused);
	}

	/**
	 * Opens the dialog by id and fails, with the id in the message, if none is returned; it then
	 * answers the dialog through click.
	 */
	private static void answer(Main main, int id, int buttonId) {
		Dialog dialog = main.openDialog(id);
		assertNotNull("dialog " + id, dialog);
		click(main, id, dialog, buttonId);
	}

	/**
	 * The button must be visible before it is clicked. After the click, the id must be gone from
	 * shownDialogs and the game must no longer be paused; the id also labels each failure message.
	 */
	private static void click(Main main, int id, Dialog dialog, int buttonId) {
		View button = dialog.findViewById(buttonId);
		assertEquals("dialog " + id, View.VISIBLE, button.getVisibility());
		button.performClick();
		assertFalse("dialog " + id, main.dialogManager.shownDialogs.containsKey(id));
		assertFalse("dialog " + id, main.appSoftPaused);
	}
}
