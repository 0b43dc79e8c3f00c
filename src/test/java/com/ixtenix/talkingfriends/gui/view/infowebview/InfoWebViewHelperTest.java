/*
 * Opens the info screen through showSoftView(-1) and clicks its buttons. How-to-play and the shop
 * load their pages into the in-app web view, while a website address carrying the o7browser flag
 * and the more settings button start another activity and release the info view. The back helper
 * checks that a single back press clears the info view and the current soft view and leaves the
 * game resumed.
 */
package com.ixtenix.talkingfriends.gui.view.infowebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.ixtenix.talkingfriends.CommonPreferences;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.gui.view.Device;
import com.ixtenix.tomformessenger.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoWebViewHelperTest {

	@Test
	public void eachButtonOpensItsPageOrScreenAndBackReturnsToTheGame() {
		Main main = Device.startProgram();
		main.getSharedPreferences("prefs", 0).edit().putString("infoShopUrl", "http://shop.example/")
				.putString("infoWebsiteUrl", "http://web.example/?o7browser=true").commit();
		// Called after the addresses are stored, so the helper picks them up for its buttons.
		main.infoWebHelper.onGridUpdate();

		assertEquals(InfoWebMainView.HOW_TO_PLAY_URL, page(main, R.id.infoWebButtonHowToPlay));
		assertEquals("How to play", ((TextView) main.findViewById(R.id.infoWebHeaderTitle)).getText().toString());
		back(main);
		assertEquals("http://shop.example/", page(main, R.id.infoWebButtonUrlShop));
		back(main);

		// a link marked for the browser leaves the app, and so does more settings
		click(main, R.id.infoWebButtonUrlWebsite);
		// The o7browser query flag sends the website address out as an activity intent instead of
		// loading it in the web view.
		assertEquals("http://web.example/?o7browser=true", shadowOf(main).getNextStartedActivity().getDataString());
		// Leaving the app this way also releases the info view.
		assertNull(main.infoWebHelper.infoWebView);
		click(main, R.id.infoWebButtonMoreSettings);
		assertEquals(CommonPreferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertNull(main.infoWebHelper.infoWebView);
		assertFalse(main.appSoftPaused);
	}

	private static void click(Main main, int buttonId) {
		// Each click reopens the info screen first, since earlier steps close it.
		main.showSoftView(-1);
		assertTrue(main.infoWebHelper.infoWebView.isShown());
		main.infoWebHelper.infoWebView.findViewById(buttonId).performClick();
	}

	private static String page(Main main, int buttonId) {
		click(main, buttonId);
		// The page shown is read as the web view's last loaded URL.
		return shadowOf((WebView) main.findViewById(R.id.infoWebWebView)).getLastLoadedUrl();
	}

	/**
	 * A single back press must close the info view entirely and return to the game unpaused.
	 */
	private static void back(Main main) {
		main.onBackPressed();
		assertNull(main.infoWebHelper.infoWebView);
		assertNull(main.currentSoftView);
		assertFalse(main.appSoftPaused);
	}
}
