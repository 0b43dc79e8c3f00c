/*
 * Drives the recorder menu through a real program start and a finished recording, then checks each
 * sharing button by tapping it and reading what the activity shadow, the content resolver, the
 * dialogs or the local server saw. The setup first points the program at a local server that
 * serves from a temporary folder. It then marks the device as a phone with mounted storage, fires
 * the same state action twice, and waits until the engine's recorder has stopped before opening
 * the menu. Tests find share buttons by their label through button(), and the upload test lays out
 * server replies with serve() before it taps.
 */
package com.ixtenix.talkingfriends.gui.view.recordermenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtenix.engine.Engine;
import com.ixtenix.gamelogic.StateManager;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.activity.AnimationPlayer;
import com.ixtenix.talkingfriends.gui.view.Device;
import com.ixtenix.tomformessenger.Main;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubserver.LocalServer;

/**
 * The recorder menu as the program shows it after a recording, on a phone with no app to share to
 * unless a test installs one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecorderMenuViewTest {

	/**
	 * A fresh folder for each test, used both as the local server's root and as the place serve()
	 * writes replies, so served files never carry over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private LocalServer server;
	private Main main;
	private RecorderMenuView menu;

	@Before
	public void recordAndShowTheMenu() throws Exception {
		// The server's URL is committed under serverUrl before startProgram() runs, and commit()
		// writes synchronously, so the value is already stored when the program starts.
		server = new LocalServer(folder.getRoot()).start(0);
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
				.putString("serverUrl", server.getUrl()).commit();
		main = Device.startProgram();
		// Marks the device as a phone before the menu is built, matching the class description.
		shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		// External storage is reported mounted so that the gallery save in the first test can
		// insert into the external video collection.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The same action is fired twice, with 300 ms of device time between, and the wait then
		// lasts until the recorder's recording flag is false; the menu is opened only after that.
		StateManager.getInstance().fireAction(5);
		Device.run(300);
		StateManager.getInstance().fireAction(5);
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !Engine.getInstance().recorder.recording;
			}
		});
		main.showRecorderMenu();
		// Captured once after showRecorderMenu(); tests later read its visible flags and child
		// views to see what each action did.
		menu = main.getRecorderMenuView();
	}

	@Test
	public void playAndGallerySaveTheVideoAndBackClosesTheMenu() throws Exception {
		Device.tap(main.findViewById(R.id.recorderMenuButtonPlay));
		// getNextStartedActivity() also consumes the queued intent, so later checks in this test
		// see only activities started after Play.
		assertEquals(AnimationPlayer.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		Device.tap(button("Gallery"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.recorderMenuSDCardInclude).getVisibility());
		// get(0) takes the first insert the resolver shadow recorded, which in this test can only
		// come from the gallery save.
		assertTrue(shadowOf(main.getContentResolver()).getInsertStatements().get(0).getUri().toString().startsWith("content://media/external/video"));

		// Back presses unwind one level at a time: the first leaves the SD card panel for the main
		// menu, and the second hides the container and clears the menu's visible flag.
		main.onBackPressed();
		assertEquals(View.VISIBLE, main.findViewById(R.id.recorderMenuMainMenu).getVisibility());
		main.onBackPressed();
		assertEquals(View.GONE, main.findViewById(com.ixtenix.tomformessengerfree.R.id.container).getVisibility());
		assertFalse(menu.visible);
	}

	@Test
	public void mailAndMmsStartTheirIntentsWithTheVideo() throws Exception {
		// By default no app takes a video share, so one that accepts video/mp4 SEND is installed
		// and reloadButtons() is called, which lets the menu list it under its label "Email".
		Device.installApp(main, new Intent(Intent.ACTION_SEND).setType("video/mp4"), "com.android.email", "com.android.email.Compose", "Email");
		menu.reloadButtons();
		Device.tap(button("Email"));
		Intent sent = shadowOf(main).getNextStartedActivity();
		assertEquals(new ComponentName("com.android.email", "com.android.email.Compose"), sent.getComponent());
		// The mail intent carries the file from getVideoFile(false), while the MMS intent below
		// carries the one from getVideoFile(true).
		assertEquals(Uri.fromFile(TalkingFriendsApplication.getVideoFile(false)), sent.getParcelableExtra(Intent.EXTRA_STREAM));

		Device.tap(button("MMS"));
		// The MMS activity is not started at once on tap, so the test polls until an activity is
		// queued instead of reading it right away.
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(main).peekNextStartedActivity() != null;
			}
		});
		// MMS goes through a chooser started for a result; the real send intent is the chooser's
		// EXTRA_INTENT extra.
		Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
		Intent mms = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(TalkingFriendsApplication.getVideoFile(true)), mms.getParcelableExtra(Intent.EXTRA_STREAM));
		// the message sent, the menu is back
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
		assertFalse(menu.mmsView.visible);
		assertEquals(View.VISIBLE, main.findViewById(R.id.recorderMenuMainMenu).getVisibility());
	}

	@Test
	public void ringtoneHeldThreeSecondsBecomesTheRingtone() throws Exception {
		// A one second hold falls short of the hold time, so it shows only the hold-button message
		// formatted with 3L; dismissing it means the next getLatestAlertDialog() returns the new
		// dialog.
		Device.hold(button("Ringtone"), 1000);
		assertEquals(String.format(main.getString(R.string.recorder_menu_audio_set_as_ringtone_hold_button), 3L),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// A 3000 ms hold brings up a confirmation dialog, and only its positive button leads on to
		// the ringtone panel and the system default ringtone.
		Device.hold(button("Ringtone"), 3000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return menu.ringtoneView != null && menu.ringtoneView.visible;
			}
		});
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE));

		// a tap on the panel goes back, also when it is shown again
		View panel = main.findViewById(R.id.recorderMenuRingtoneInclude);
		panel.performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.recorderMenuMainMenu).getVisibility());
		// The second round checks that the panel's click still leads back after the panel has been
		// shown a second time.
		Device.hold(button("Ringtone"), 3000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.waitFor(() -> menu.ringtoneView.visible);
		panel.performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.recorderMenuMainMenu).getVisibility());
	}

	@Test
	public void youTubeSignsInAndUploadsWhileFacebookIsNotSignedIn() throws Exception {
		// Facebook sign-in is unavailable in this setup, so the tap only shows a toast and the
		// main menu stays up.
		Device.tap(button("Facebook"));
		assertEquals("Facebook sign-in is not available", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, main.findViewById(R.id.recorderMenuMainMenu).getVisibility());

		// Replies are written before the tap: the token exchange, the user feed, an upload start
		// whose .headers file sends a Location pointing back at the local server, and the upload
		// session, which answers with the video id.
		serve("accounts.google.com/o/oauth2/token", "{access_token:'token1',expires_in:'3600',refresh_token:'refresh1'}");
		serve("gdata.youtube.com/feeds/api/users/default", "<entry><title>me</title></entry>");
		serve("www.googleapis.com/upload/youtube/v3/videos", "");
		serve("www.googleapis.com/upload/youtube/v3/videos.headers", "Location: " + server.getUrl() + "/www.googleapis.com/upload/session");
		serve("www.googleapis.com/upload/session", "{\"id\":\"vid1\"}");
		Device.tap(button("YouTube"));
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return menu.youTubeView != null && menu.youTubeView.visible;
			}
		});
		// the sign-in page sends the browser back with a code
		WebView signIn = (WebView) main.findViewById(R.id.youTubeWeb);
		// The sign-in redirect is simulated by calling the WebView client's onPageFinished with a
		// URL that carries code1; the test then expects the exchange to store refresh1 under
		// youtubeRefreshToken.
		shadowOf(signIn).getWebViewClient().onPageFinished(signIn, "http://localhost/?code=code1");
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(R.id.youTubeForm).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("refresh1", main.getSharedPreferences("prefs", 0).getString("youtubeRefreshToken", null));
		((TextView) main.findViewById(R.id.recorderMenuYouTubeTitle)).setText("My talking friend");
		// The title is filled in before the upload button is clicked, so the upload runs with a
		// title set.
		main.findViewById(R.id.recorderMenuYouTubeUploadButton).performClick();
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return menu.afterUploadView != null && menu.afterUploadView.visible;
			}
		});
		// The last request the server received must be the PUT to the session, and its body must
		// be exactly as long as getMovieFile(), which is not the file that getVideoFile() returns.
		LocalServer.Post upload = server.getPosts().get(server.getPosts().size() - 1);
		assertEquals("PUT", upload.method);
		assertEquals(TalkingFriendsApplication.getMovieFile().length(), upload.body.length);
	}

	/**
	 * Writes content as UTF-8 to path under the server's root, creating parent folders first; a
	 * name ending in .headers supplies the reply headers for the path without that suffix.
	 */
	private void serve(String path, String content) throws Exception {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
	}

	/**
	 * Scans only the direct children of the buttons layout for a TextView whose text equals label
	 * exactly, and the first match wins; when no button matches, the test fails with an
	 * AssertionError instead of getting null back.
	 */
	private View button(String label) {
		LinearLayout buttons = (LinearLayout) main.findViewById(R.id.recorderMenuButtonsLinearLayout);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			View child = buttons.getChildAt(i);
			if (child instanceof TextView && ((TextView) child).getText().toString().equals(label)) {
				return child;
			}
		}
		throw new AssertionError("no button " + label);
	}
}
