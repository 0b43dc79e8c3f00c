/*
 * Checks how InstallSource fetches the install source from the server, keeps it, and times its
 * next request from preferences. The first test seeds the installSource preferences as a later
 * start and serves a JSON answer. It waits for the callback, then stops the server and expects the
 * same values without a network. The second test checks the wait computed after a successful
 * answer a minute ago.
 */
package com.ixtenix.funnetworks.tracker;

import static com.ixtenix.funnetworks.ServerTestSupport.await;
import static com.ixtenix.funnetworks.ServerTestSupport.put;
import static com.ixtenix.funnetworks.ServerTestSupport.serve;
import static com.ixtenix.funnetworks.ServerTestSupport.stop;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class InstallSourceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Callback values joined by commas; synchronized because the first callback arrives
     * asynchronously.
     */
    private final List<String> sources = Collections.synchronizedList(new ArrayList<String>());

    @Test
    public void theSourceIsFetchedOnceAndThenKept() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocalServer server = serve(folder.getRoot(), activity);
        // The four JSON fields come back to the callback in the order source, preciseSource,
        // medium, campaignName.
        put(folder.getRoot(), "apps.vendor.example/rest/talkingFriends/v1/trackers/sources/index",
                "{\"source\":\"ads\",\"preciseSource\":\"ads-1\",\"medium\":\"cpc\",\"campaignName\":\"spring\"}".getBytes("UTF-8"));
        // a later start, after a first answer an hour ago that had no source yet: asks again after 5 s
        SharedPreferences prefs = activity.getSharedPreferences("installSource", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("isFirstRun", false).putInt("requestCount", 1).putBoolean("prevDidFail", false)
                .putLong("lastGAESuccessTs", System.currentTimeMillis() - 3600000L).commit();
        InstallSource.OnSourceRetrievedCallback callback = new InstallSource.OnSourceRetrievedCallback() {
            public void onSourceRetrieved(String s, String p, String m, String c) {
                sources.add(s + "," + p + "," + m + "," + c);
            }
        };

        InstallSource.execute(activity, callback);
        await(() -> sources.size() == 1);
        assertEquals("ads,ads-1,cpc,spring", sources.get(0));

        stop(server);
        // With the server stopped, the second call still gives the kept source, and without await,
        // so the callback has run by the time the call returns.
        InstallSource.execute(activity, callback);
        assertEquals(2, sources.size());
        assertEquals("ads,ads-1,cpc,spring", sources.get(1));
    }

    @Test
    public void afterARecentAnswerWaitsOutFiveMinutes() {
        // The activity is built but not set up; only its preferences are needed.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        activity.getSharedPreferences("installSource", Context.MODE_PRIVATE).edit().putBoolean("isFirstRun", false)
                .putInt("requestCount", 1).putLong("lastGAESuccessTs", System.currentTimeMillis() - 60000L).commit();

        // The last success was 60 s ago, so 240 s of a five-minute wait remain; the delta of 1
        // absorbs the clock moving during the test.
        assertEquals(240, InstallSource.getRequestTimeoutSec(activity), 1);
    }
}
