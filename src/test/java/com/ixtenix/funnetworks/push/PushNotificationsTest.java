/*
 * Exercises push notifications end to end: the subscribe dialog and the answer it stores,
 * registration results through the observer on PushHandler, and showing and tapping a received
 * message. The first test drives the dialog twice on one PushNotifications. It counts observer
 * callbacks in the synchronized list and polls with await, since the callbacks may arrive off the
 * test thread. The second test starts the game against a local server and answers its start-up
 * dialog. It sends a push broadcast, checks the notification, and relaunches the game from the
 * notification's content intent. Finally it turns notifications off in settings and checks that no
 * notification is shown.
 */
package com.ixtenix.funnetworks.push;

import static com.ixtenix.funnetworks.ServerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.ixtenix.engine.Engine;
import com.ixtenix.funnetworks.R;
import com.ixtenix.tomformessenger.Main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Synchronized because observer callbacks may come from another thread while the test polls.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());

    @Test
    public void theAnswerIsKeptAndRegistersOrUnregisters() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The observer is set through a static call on PushHandler, so it sees the registration
        // results of this whole test.
        PushHandler.setObserver(new PushRegistrationObserver() {
            public void onRegistered(String registrationId) {
                results.add("registered");
            }

            public void onUnregistered() {
                results.add("unregistered");
            }

            public void onError(String errorCode) {
                results.add("error");
            }
        });
        PushNotifications push = new PushNotifications(activity);
        // prefs holds the push sender (pnp) and whether the user was asked; the package's default
        // preferences hold the user's notifications setting.
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences appPrefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);

        // no push sender from the grid yet: nothing to ask
        assertNull(push.showSubscribeDialogIfNeeded(false, null, true));

        // With a sender in pnp, the dialog is now offered.
        prefs.edit().putString("pnp", "sender1").commit();
        Dialog dialog = push.showSubscribeDialogIfNeeded(false, null, true);
        dialog.show();
        // The neutral button accepts: notifications go on, asking is recorded and registration
        // starts.
        dialog.findViewById(R.id.o7DialogButtonNeutral).performClick();
        assertTrue(appPrefs.getBoolean("notifications", false));
        assertTrue(prefs.getBoolean("askedNotifications", false));
        await(() -> results.size() == 1);
        assertEquals("registered", results.get(0));
        // Once the user has been asked, the same call returns null again.
        assertNull(push.showSubscribeDialogIfNeeded(false, null, true));

        // With arguments (true, null, false) the dialog comes back even after asking; its close
        // button declines, turning notifications off and unregistering.
        dialog = push.showSubscribeDialogIfNeeded(true, null, false);
        dialog.show();
        dialog.findViewById(R.id.o7DialogButtonClose).performClick();
        assertFalse(appPrefs.getBoolean("notifications", true));
        await(() -> results.size() == 2);
        assertEquals("unregistered", results.get(1));
    }

    @Test
    public void aMessageIsShownWhileNotificationsAreOnAndItsTapOpensTheGameWithIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Port 0 lets the server choose a free port; its URL becomes the serverUrl the game talks
        // to.
        LocalServer server = new LocalServer(folder.getRoot()).start(0);
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("serverUrl", server.getUrl())
                .putString("pnp", "sender1").commit();
        Engine.killEngine();
        ActivityController<Main> game = Robolectric.buildActivity(Main.class).setup();
        // with a push sender from the grid, the game asks at its start
        Main first = game.get();
        // The start-up dialog appears asynchronously and is kept under key -1 in the dialog
        // manager.
        await(() -> first.dialogManager.shownDialogs.containsKey(-1));
        game.get().dialogManager.shownDialogs.get(-1).findViewById(R.id.o7DialogButtonNeutral).performClick();
        // A push receive broadcast for this package, carrying the text, a pnd tag, and an action
        // link with its timestamp.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message", "Tom has news").putExtra("pnd", "n7")
                .putExtra("action", "o7talkingapp://info/howtoplay").putExtra("actionTs", "5");
        app.sendBroadcast(message);
        // Runs the main looper so the receiver's work reaches the notification manager.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 1232 carries the message extra as its content text.
        Notification shown = shadowOf(notifications).getNotification(1232);
        assertEquals("Tom has news", shadowOf(shown).getContentText());
        game.pause().stop().destroy();

        // Relaunches the game with the intent the notification holds, as a tap would.
        game = Robolectric.buildActivity(Main.class, shadowOf(shown.contentIntent).getSavedIntent()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = (WebView) game.get().findViewById(com.ixtenix.talkingfriends.R.id.infoWebWebView);
        // The action link opens the how-to-play page from the app's assets.
        assertEquals("file:///android_asset/info/howtoplay.html", shadowOf(page).getLastLoadedUrl());
        // The pnd value reaches the server as a request parameter once the message is opened.
        await(() -> server.getRequests().toString().contains("&pnd=n7"));
        // Opening the message also clears the notification.
        assertNull(shadowOf(notifications).getNotification(1232));

        // with notifications off in the settings, nothing is shown
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("notifications", false).commit();
        // The same broadcast as before, now sent with the setting off.
        app.sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(1232));
        game.pause().stop().destroy();
        server.stop();
    }
}
