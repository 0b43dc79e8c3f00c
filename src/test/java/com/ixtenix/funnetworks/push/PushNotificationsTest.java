package com.ixtenix.funnetworks.push;

import static com.ixtenix.funnetworks.ServerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());

    @Test
    public void theAnswerIsKeptAndRegistersOrUnregisters() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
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
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences appPrefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);

        // no push sender from the grid yet: nothing to ask
        assertNull(push.showSubscribeDialogIfNeeded(false, null, true));

        prefs.edit().putString("pnp", "sender1").commit();
        Dialog dialog = push.showSubscribeDialogIfNeeded(false, null, true);
        dialog.show();
        dialog.findViewById(R.id.o7DialogButtonNeutral).performClick();
        assertTrue(appPrefs.getBoolean("notifications", false));
        assertTrue(prefs.getBoolean("askedNotifications", false));
        await(() -> results.size() == 1);
        assertEquals("registered", results.get(0));
        assertNull(push.showSubscribeDialogIfNeeded(false, null, true));

        dialog = push.showSubscribeDialogIfNeeded(true, null, false);
        dialog.show();
        dialog.findViewById(R.id.o7DialogButtonClose).performClick();
        assertFalse(appPrefs.getBoolean("notifications", true));
        await(() -> results.size() == 2);
        assertEquals("unregistered", results.get(1));
    }
}
