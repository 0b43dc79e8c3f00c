package com.ixtenix.funnetworks.tracker;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.QueueDispatcher;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the tracker events of a session (startSession to endSession) and, when it ends, posts
 * them as one JSON array to the tracker URL of the latest grid response ("trackerUrl" in
 * jsonResponse); without one they are dropped.
 */
public class EventTracker {

    private static class TrackerConfig implements NonObfuscatable {
        public String trackerUrl;
    }

    private final Context context;
    private JSONArray events = new JSONArray();

    public EventTracker(Activity activity) {
        context = activity.getApplicationContext();
    }

    public void startSession() {
        logEvent(TrackerEventTypes.newSession);
    }

    /**
     * @param type one of TrackerEventTypes: event and category
     * @param keyValues key, value, key, value, ...
     */
    public synchronized void logEvent(String[] type, String... keyValues) {
        JSONObject event = new JSONObject();
        try {
            event.put("event", type[0]).put("category", type[1]).put("ts", System.currentTimeMillis());
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                event.put(keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
        }
        events.put(event);
    }

    public void endSession() {
        final String body;
        synchronized (this) {
            if (events.length() == 0) {
                return;
            }
            body = events.toString();
            events = new JSONArray();
        }
        QueueDispatcher.getInstance().post(new Runnable() {
            public void run() {
                try {
                    TrackerConfig config = Util.readJson(context, "jsonResponse", TrackerConfig.class);
                    if (config != null && config.trackerUrl != null) {
                        RESTClient.executeRequest(FunNetworks.resolveUrl(config.trackerUrl, false), body, false,
                                FunNetworks.getUserAgent(), new StringBuilder(),
                                Collections.singletonMap("Content-Type", "application/json"));
                    }
                } catch (Exception e) {
                }
            }
        });
    }
}
