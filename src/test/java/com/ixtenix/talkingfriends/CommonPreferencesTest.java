/*
 * Opens the settings screen from the options menu of a started game and clicks two of its
 * preferences. It checks that superstar mode turns on and that clearing data removes a stored
 * account token from the "prefs" file. The click helper finds the preference's row in the screen's
 * root adapter and passes that position to onItemClick, as a tap on the list would.
 */
package com.ixtenix.talkingfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceScreen;

import com.ixtenix.talkingfriends.gui.view.Device;
import com.ixtenix.tomformessenger.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonPreferencesTest {

	@Test
	public void theOptionsMenuOpensSettingsWhoseSwitchesAreStoredAndActedOn() {
		Main main = Device.startProgram();
		// This stored value is what the clear data preference must remove.
		main.getSharedPreferences("prefs", 0).edit().putString("youtubeUsername", "token").commit();
		shadowOf(main).clickMenuItem(R.id.settings);
		// The menu item only starts the activity. Robolectric records the intent, which is then
		// used to build and set up the settings activity by hand.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(CommonPreferences.class.getName(), intent.getComponent().getClassName());
		CommonPreferences settings = Robolectric.buildActivity(CommonPreferences.class, intent).setup().get();

		click(settings, "superstarMode");
		assertTrue(TalkingFriendsApplication.isSuperStarMode());
		// child mode is switched only behind the parental gate, not here
		assertNull(settings.findPreference("childMode"));
		click(settings, "clearData");
		assertFalse(main.getSharedPreferences("prefs", 0).contains("youtubeUsername"));
	}

	private static void click(CommonPreferences settings, String key) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		// onItemClick takes an adapter position, not a key, so the row is found by comparing each
		// item by identity with findPreference. If no row matches, including when the preference
		// is absent, the helper fails with the key.
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			if (screen.getRootAdapter().getItem(i) == settings.findPreference(key)) {
				screen.onItemClick(null, null, i, 0);
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}
}
