/*
 * Runs Main through Robolectric's activity lifecycle and checks what happens at each step.
 * Listeners on the event bus hear the start, pause and destroy events, and an activity result is
 * forwarded with its request code. The engine's audio record is present after setup and cleared on
 * pause. Other tests open the info screen from a talking-app link or from launch intent extras;
 * they check that back first closes the screen and then finishes the activity, and that the
 * surface and MMS frame sizes are computed.
 */
package com.ixtenix.talkingfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.ixtenix.engine.Engine;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.talkingfriends.event.ActivityResult;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.tomformessenger.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainProxyTest {

    /**
     * The listener fills this list in the order events arrive, and the assertions index into it.
     * An extra or missing event shifts every later index.
     */
    private final List<Object> events = new ArrayList<Object>();

    @Test
    public void lifecycleRunsTheEngineAndTellsTheListeners() {
        EventListener listener = new EventListener() {
            @Override
            public void onEvent(int eventId, Object data) {
                // An event with data is recorded as its data, and one without as its id, so the
                // list mixes Integers and payload objects.
                events.add(data != null ? data : eventId);
            }
        };
        // The listeners are registered on the singleton bus before the activity is built, so the
        // event fired during setup is caught.
        for (int id : new int[] {-1, -2, -6, -9}) {
            EventBus.getInstance().addListener(id, listener);
        }

        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        // The -1 event carries no data, so it is recorded as its id, an Integer.
        assertEquals(-1, events.get(0));
        assertNotNull(Engine.getInstance().audioRecord);

        // Called directly with null data. The forwarded result payload keeps request code 7.
        controller.get().onActivityResult(7, Activity.RESULT_OK, null);
        assertEquals(7, ((ActivityResult) events.get(1)).requestCode);

        controller.pause();
        assertEquals(-2, events.get(2));
        assertNull(Engine.getInstance().audioRecord);

        controller.stop().destroy();
        assertEquals(-6, events.get(3));
    }

    @Test
    public void infoLinkOpensHowToPlayAndBackClosesIt() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();

        // The link goes through FunNetworks, not through an intent, and must make the info helper
        // the current soft view.
        FunNetworks.openTalkingAppLink("o7talkingapp://info/howtoplay");

        assertSame(main.infoWebHelper, main.currentSoftView);
        WebView page = (WebView) main.findViewById(R.id.infoWebWebView);
        assertEquals("file:///android_asset/info/howtoplay.html", shadowOf(page).getLastLoadedUrl());

        // The first back press only closes the soft view. The second, with nothing open, finishes
        // the activity.
        main.onBackPressed();
        assertNull(main.currentSoftView);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void aLaunchLinkToTheShopOrWebsiteShowsThatPageOfTheLastGrid() {
        Context app = RuntimeEnvironment.getApplication();
        // Both addresses are stored before the activity is built, so the link in the launch intent
        // can be resolved on creation.
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("infoShopUrl", "http://shop.example/")
                .putString("infoWebsiteUrl", "http://web.example/").commit();
        for (String page : new String[] {"shop", "web"}) {
            // The link travels in the "action" extra, together with an "actionTs" timestamp extra.
            Intent link = new Intent(app, Main.class).putExtra("action", "o7talkingapp://info/" + page).putExtra("actionTs", 1L);
            ActivityController<Main> controller = Robolectric.buildActivity(Main.class, link).setup();
            // The main looper is drained so that work posted during startup runs before the web
            // view is read.
            shadowOf(Looper.getMainLooper()).idle();

            WebView view = (WebView) controller.get().findViewById(R.id.infoWebWebView);
            // Each page name doubles as the host label, so "shop" expects the stored shop address
            // and "web" the website address.
            assertEquals("http://" + page + ".example/", shadowOf(view).getLastLoadedUrl());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void theSurfaceSizeFitsTheAnimationAndTheMmsLetterbox() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();

        assertNotNull(main.displayMetrics);
        // The stored metrics width must match the width of the laid-out surface.
        assertEquals(main.findViewById(R.id.surface).getWidth(), main.displayMetrics.widthPixels);
        // A 2:3 frame in the 176x144 MMS frame: 96 pixels wide, 40 on each side.
        assertEquals(96, MainProxy.MMSParams.fittedWidth);
        assertEquals(40, MainProxy.MMSParams.offsetXPx);
        controller.pause().stop().destroy();
    }
}
