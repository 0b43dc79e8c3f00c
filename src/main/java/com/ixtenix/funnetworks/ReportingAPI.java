package com.ixtenix.funnetworks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Reports the news events of this run: each event is posted as a form, on the API's own thread,
 * to the reporting URL of the latest grid response ("reportingUrl" in jsonResponse); without one
 * the events are dropped. It also counts, per news reporting id, the sessions completed on the news.
 */
public class ReportingAPI {

    public static class ReportingConfig implements NonObfuscatable {
        public String newsReportingId;
        public String reportingUrl;
    }

    public static class SessionCounter {

        private final SharedPreferences prefs;

        SessionCounter(Context context) {
            prefs = context.getSharedPreferences("sessionCounter", Context.MODE_PRIVATE);
        }

        public int getSessionCount(String reportingId) {
            return prefs.getInt(String.valueOf(reportingId), 0);
        }

        void add(String reportingId) {
            prefs.edit().putInt(String.valueOf(reportingId), getSessionCount(reportingId) + 1).commit();
        }
    }

    public final long appStartTs = System.currentTimeMillis();
    public final SessionCounter sessionCounter;
    public volatile ReportingConfig reportingConfig;

    private final Context context;
    private final HandlerThread thread = new HandlerThread("ReportingAPI");
    private final Handler handler;

    public ReportingAPI(Activity activity) {
        context = activity.getApplicationContext();
        sessionCounter = new SessionCounter(context);
        reportingConfig = loadConfig();
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    private ReportingConfig loadConfig() {
        ReportingConfig config = null;
        try {
            config = Util.readJson(context, "jsonResponse", ReportingConfig.class);
        } catch (IOException e) {
        }
        return config != null ? config : new ReportingConfig();
    }

    /**
     * @return the reporting URL, "" when there is none
     */
    public String getReportingUrl() {
        String url = reportingConfig.reportingUrl;
        return url != null ? url : "";
    }

    /**
     * @param keyValues key, value, key, value, ...
     */
    public void logEvent(final String event, final String... keyValues) {
        final long ts = System.currentTimeMillis();
        runOnLogHandler(new Runnable() {
            public void run() {
                if (getReportingUrl().length() == 0) {
                    return;
                }
                StringBuilder body = new StringBuilder("event=").append(URLEncoder.encode(event))
                        .append("&ts=").append(ts).append("&appStartTs=").append(appStartTs);
                for (int i = 0; i + 1 < keyValues.length; i += 2) {
                    body.append('&').append(URLEncoder.encode(keyValues[i])).append('=').append(URLEncoder.encode(keyValues[i + 1]));
                }
                try {
                    RESTClient.sendRequest(FunNetworks.resolveUrl(getReportingUrl(), false), body.toString(), false, FunNetworks.getUserAgent());
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Runs task on the reporting thread, after the events logged before it, with the configuration
     * of the latest grid response.
     */
    public void runOnLogHandler(final Runnable task) {
        handler.post(new Runnable() {
            public void run() {
                reportingConfig = loadConfig();
                task.run();
            }
        });
    }

    public void markSessionCompleted() {
        sessionCounter.add(reportingConfig.newsReportingId);
        logEvent("session-completed");
    }

    /**
     * Ends the reporting thread once the events logged so far are sent.
     */
    public void quit() {
        thread.quitSafely();
    }
}
