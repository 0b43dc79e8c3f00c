/*
 * Shows the image sharing list over the activity's content view for a JPEG copied into the files
 * folder. It then checks that the gallery button reports a saved postcard, and that a share app
 * installed for image/jpeg SEND receives an intent that carries a stream extra.
 */
package com.ixtenix.talkingfriends.gui.view.sharinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.gui.view.Device;
import com.ixtenix.tomformessenger.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImageSharingListViewHelperTest {

	@Test
	public void gallerySavesTheImageAndAnAppButtonSendsIt() throws Exception {
		Main main = Device.startProgram();
		// The app is installed before show() builds the list, so it can appear there as the
		// "WhatsApp" button.
		Device.installApp(main, new Intent(Intent.ACTION_SEND).setType("image/jpeg"), "com.whatsapp", "com.whatsapp.ShareActivity", "WhatsApp");
		File image = new File(main.getFilesDir(), "postcard.jpg");
		Files.copy(new File("src/main/assets/promo/promo1.jpg").toPath(), image.toPath());

		ImageSharingListViewHelper sharing = new ImageSharingListViewHelper(main,
				(ViewGroup) main.findViewById(android.R.id.content), null);
		// show() takes the title, the message and a file URI for the image, which is a copy of a
		// promo asset placed in the files folder.
		sharing.show("Postcard", "Look at this", Uri.fromFile(image));
		Device.tap(button(main, main.getString(R.string.recorder_menu_button_gallery)));
		assertEquals(main.getString(R.string.sharing_list_postcard_save_success),
				((TextView) main.findViewById(R.id.sharingListStatusText)).getText().toString());

		Device.tap(button(main, "WhatsApp"));
		Intent sent = shadowOf(main).getNextStartedActivity();
		assertEquals(new ComponentName("com.whatsapp", "com.whatsapp.ShareActivity"), sent.getComponent());
		assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/**
	 * Unlike the recorder menu's lookup, every child is cast to TextView, so a child that is not a
	 * TextView throws ClassCastException; a label that is missing fails with AssertionError.
	 */
	private static View button(Main main, String label) {
		LinearLayout buttons = (LinearLayout) main.findViewById(R.id.sharingListButtonsList);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			if (((TextView) buttons.getChildAt(i)).getText().toString().equals(label)) {
				return buttons.getChildAt(i);
			}
		}
		throw new AssertionError("no button " + label);
	}
}
