package com.ixtenix.funnetworks;

import static com.ixtenix.funnetworks.ServerTestSupport.await;
import static com.ixtenix.funnetworks.ServerTestSupport.put;
import static com.ixtenix.funnetworks.ServerTestSupport.serve;
import static com.ixtenix.funnetworks.ServerTestSupport.stop;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.tracker.TrackerEventTypes;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class ReportingAPITest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void eventsAreSentToTheUrlsTheGridNames() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final LocalServer server = serve(folder.getRoot(), activity);
        ReportingAPI reportingApi = new ReportingAPI(activity);
        EventTracker tracker = new EventTracker(activity);

        final boolean[] dropped = {false};
        reportingApi.logEvent("dropped");
        reportingApi.runOnLogHandler(() -> dropped[0] = true);
        await(() -> dropped[0]);
        Util.storeData(activity, "jsonResponse", "{\"reportingUrl\":\"http://apps.backend.example/report\","
                + "\"trackerUrl\":\"http://apps.backend.example/track\"}");
        reportingApi.logEvent("zip-load", "duration", "12");
        tracker.startSession();
        tracker.logEvent(TrackerEventTypes.iap, "p2", "coins");
        tracker.endSession();
        await(() -> server.getPosts().size() == 2);
        reportingApi.quit();
        stop(server);

        for (LocalServer.Post post : server.getPosts()) {
            String body = new String(post.body, "UTF-8");
            if (post.path.equals("/apps.backend.example/report")) {
                assertTrue(body, body.startsWith("event=zip-load&") && body.endsWith("&duration=12"));
            } else {
                assertEquals("/apps.backend.example/track", post.path);
                JSONArray events = new JSONArray(body);
                assertEquals(2, events.length());
                assertEquals("new-session", events.getJSONObject(0).getString("event"));
                assertEquals("gc", events.getJSONObject(1).getString("category"));
                assertEquals("coins", events.getJSONObject(1).getString("p2"));
            }
        }
    }

    @Test
    public void restRequestsKeepTheirPutZipAndUniqueFlags() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        out.putNextEntry(new ZipEntry("list.json"));
        out.write("{\"ids\":[\"a\",\"b\",\"a\"]}".getBytes("UTF-8"));
        out.close();
        put(folder.getRoot(), "apps.backend.example/list.zip", zip.toByteArray());
        LocalServer server = serve(folder.getRoot(), activity);
        String url = server.getUrl() + "/apps.backend.example/";

        RESTClient.sendRequest(url + "state", "coins=1", true, "test");
        RESTClient.requestText(url + "state", "coins=2", true, "test");
        JSONObject list = RESTClient.requestJson(url + "list.zip", null, false, "test", new StringBuilder(), true);
        stop(server);

        assertEquals("PUT", server.getPosts().get(0).method);
        assertEquals("PUT", server.getPosts().get(1).method);
        assertArrayEquals(new String[] {"a", "b"}, RESTClient.getStringArray(list, "ids", true));
    }
}
