/*
 * Checks that a dialog from createSubscribeDialog reports each way of leaving it to its
 * YesNoDialogCallback: the neutral button as yes, the close button as no, and a cancel as cancel.
 * The three answers go into one list in order. Afterwards, the prefs file records that the user
 * was asked.
 */
package com.ixtenix.funnetworks.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.push.PushNotifications;
import com.ixtenix.funnetworks.ui.YesNoDialogCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class O7PushDialogTest {

	private final List<String> answers = new ArrayList<String>();

	@Test
	public void answersYesNoAndCancelToItsCallback() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PushNotifications push = new PushNotifications(activity);
		YesNoDialogCallback callback = new YesNoDialogCallback() {
			public void onYes() {
				answers.add("yes");
			}

			public void onNo() {
				answers.add("no");
			}

			public void onCancel() {
				answers.add("cancel");
			}
		};

		Dialog dialog = push.createSubscribeDialog(true, callback, false, true);
		dialog.show();
		// Neutral answers yes and dismisses the dialog.
		dialog.findViewById(R.id.o7DialogButtonNeutral).performClick();
		assertFalse(dialog.isShowing());

		dialog = push.createSubscribeDialog(true, callback, false, true);
		dialog.show();
		dialog.findViewById(R.id.o7DialogButtonClose).performClick();

		dialog = push.createSubscribeDialog(true, callback, false, true);
		dialog.show();
		// A cancel rather than a button press gives onCancel; idling lets that callback run before
		// the list is read.
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[yes, no, cancel]", answers.toString());
		// Mode 0 is MODE_PRIVATE; the asked flag is set by answering the dialog.
		assertTrue(activity.getSharedPreferences("prefs", 0).getBoolean("askedNotifications", false));
	}
}
