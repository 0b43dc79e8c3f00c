/*
 * Checks the rate-this-app dialog. The chosen star count selects the good or the bad follow-up. A
 * good rating opens the given market URL, and a bad one posts the user's text to the rating
 * endpoint on a local server. setUp sets the server URL, package, version and device id on
 * FunNetworks before the activity is built, and tearDown clears the URL and stops the server. rate
 * shows a dialog, clicks one star and presses the main button.
 */
package com.ixtenix.funnetworks.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class RateThisAppDialogTest {

	/**
	 * The market URL handed to the dialog, expected back as the data of the view intent.
	 */
	private static final String RATE_URL = "market://details?id=com.ixtenix.tomformessengerfree";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private LocalServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = new LocalServer(folder.getRoot()).start(0);
		// What the program's start sets before any dialog; the rating's URL is built from it.
		FunNetworks.setServerUrl(server.getUrl());
		FunNetworks.setPackageName("com.ixtenix.tomformessengerfree");
		FunNetworks.setVersion("1.0");
		FunNetworks.setUDID("udid");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// The URL is set through a static call, so it is cleared to keep it from reaching other
		// tests.
		FunNetworks.setServerUrl(null);
		server.stop();
	}

	@Test
	public void fiveStarsOpenTheRateUrl() {
		RateThisAppDialog dialog = rate(5);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.rateGoodRatingLayout).getVisibility());
		// Five stars show the good layout; its button dismisses the dialog and starts a view
		// intent.
		dialog.findViewById(R.id.rateGoodRatingButton).performClick();

		assertFalse(dialog.isShowing());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(RATE_URL, intent.getDataString());
	}

	@Test
	public void twoStarsSendWhatTheUserDidNotLike() throws Exception {
		RateThisAppDialog dialog = rate(2);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.rateBadRatingLayout).getVisibility());
		((EditText) dialog.findViewById(R.id.rateBadRatingEditText)).setText("too loud");
		dialog.findViewById(R.id.rateBadRatingButton).performClick();

		assertFalse(dialog.isShowing());
		// The post is sent asynchronously, so the test polls up to 100 times 50 ms, about 5 s, for
		// the first post.
		for (int i = 0; i < 100 && server.getPosts().isEmpty(); i++) {
			Thread.sleep(50);
		}
		LocalServer.Post post = server.getPosts().get(0);
		// The path starts with the backend host and path served by the local server and carries
		// stars=2; the body is the typed text.
		assertTrue(post.path, post.path.startsWith("/apps.backend.example/rest/talkingFriends/v1/rate-app/Android/?appId="));
		assertTrue(post.path, post.path.contains("&stars=2&"));
		assertEquals("too loud", new String(post.body, "UTF-8"));
	}

	private RateThisAppDialog rate(int stars) {
		RateThisAppDialog dialog = new RateThisAppDialog(activity, RATE_URL);
		dialog.show();
		// Star ids in order, so stars 1 to 5 click rate_star1 to rate_star5; a value outside 1 to
		// 5 throws ArrayIndexOutOfBoundsException.
		dialog.findViewById(new int[] {R.id.rate_star1, R.id.rate_star2, R.id.rate_star3, R.id.rate_star4, R.id.rate_star5}[stars - 1]).performClick();
		dialog.findViewById(R.id.rateMainButton).performClick();
		return dialog;
	}
}
