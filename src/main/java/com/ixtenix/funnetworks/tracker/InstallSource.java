/*
 * Finds out where the app install came from by asking a remote sources endpoint in the background,
 * then caches the answer in the "installSource" preferences. execute hands back a cached answer at
 * once through the callback. Otherwise a worker thread waits the delay from getRequestTimeoutSec,
 * calls fetchSource, and retries once. fetchSource builds the URL, sends a GET through
 * readResponseBody and sendRequest, parses the JSON and stores its fields. The same preference
 * file holds the scheduling state these methods share: installTS, isFirstRun, requestCount,
 * prevDidFail, lastGAESuccessTs, and the checkForSource switch that sendRequest turns off to stop
 * further queries.
 */
package com.ixtenix.funnetworks.tracker;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallSource {

    /**
     * Receives the stored source, preciseSource, medium and campaignName values, in that order; a
     * value missing from storage arrives as an empty string.
     */
    public interface OnSourceRetrievedCallback {
        void onSourceRetrieved(String s, String p, String m, String c);
    }

    /**
     * A cached "source" key short-circuits: the callback runs synchronously on the caller's thread
     * and no request is made. When checkForSource is false, the method returns without calling the
     * callback at all. Otherwise the callback, if it runs, is invoked on the worker thread, so any
     * UI work inside it has to be posted to the main thread.
     */
    public static void execute(final Context context, final OnSourceRetrievedCallback callback) {

        SharedPreferences pref = context.getSharedPreferences("installSource", Context.MODE_PRIVATE);
        SharedPreferences pref2 = context.getSharedPreferences("installSource", Context.MODE_PRIVATE);
        if(pref2.contains("source")){
            callback.onSourceRetrieved(pref.getString("source", ""),
                                       pref.getString("preciseSource", ""),
                                       pref.getString("medium", ""),
                                       pref.getString("campaignName", ""));
            return;
        }
        // Defaults to true, so a fresh install checks; sendRequest clears it on HTTP 410 or once
        // the time window after install has passed.
        boolean checkForSource = pref.getBoolean("checkForSource", true);
        if(!checkForSource) {
            return;
        }




        // The first-call time is written only once, and sendRequest and getRequestTimeoutSec
        // measure elapsed time from it. commit() writes synchronously, so the value is stored
        // before the worker thread starts.
        long installTS = pref.getLong("installTS", 0);
        if(installTS==0){
            long timeMillis = System.currentTimeMillis();
            pref.edit().putLong("installTS", timeMillis).commit();
        }


        Thread getInstallThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A delay of -1 means stop, and no request is made at all. Each computed delay is
                // slept before the next attempt, e.g. a first-run delay of 20 waits 20 seconds
                // before the first fetch.
                int requestTimeout = (int) getRequestTimeoutSec(context);
                if(requestTimeout!=-1){
                    try {
                        Thread.sleep(requestTimeout*1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    int attempt;
                    // At most two fetches run per execute call. After a failed fetch the delay is
                    // recomputed, now reflecting the prevDidFail and requestCount values written
                    // by sendRequest and fetchSource, and then slept, even after the second
                    // failure. An interrupt only cuts a sleep short; the loop carries on.
                    for(attempt=0; attempt<2; attempt++){
                        if(fetchSource(context, callback))
                            break;

                        requestTimeout = (int) getRequestTimeoutSec(context);
                        if(requestTimeout==-1)
                            break;
                        try {
                            Thread.sleep(requestTimeout*1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        getInstallThread.start();

    }


    /**
     * Returns true only when the request, the JSON parse and the storage all succeed. Any
     * exception is logged and turned into false, so the retry loop in execute can try again.
     */
    private static boolean fetchSource(Context context, OnSourceRetrievedCallback callback){
        boolean successful = true;
        try {
            String url = buildSourceUrl(context);
            

            String url1 = InstallSource.class.getName();

            // data is null, so sendRequest builds a plain HttpGet, and no extra headers are sent.
            Map<String, String> headers = null;
            String data = null;
            boolean forceUTF8 = false;

            String userAgent = FunNetworks.getUserAgent();

            StringBuilder debugInfo = new StringBuilder();


            String responseBody = readResponseBody(context, url, data, forceUTF8, userAgent, debugInfo, false, headers);




            // The body must be a JSON object; anything else makes the constructor throw, and the
            // fetch counts as failed.
            JSONObject sourcesData = new JSONObject(responseBody);

            SharedPreferences pref = context.getSharedPreferences("installSource", Context.MODE_PRIVATE);


            SharedPreferences.Editor edit = pref.edit();

            // Each key present in the response replaces the stored value, and each absent key
            // removes it, so no value from an earlier answer survives. If "source" is absent,
            // execute finds no cached result next time and queries again while checkForSource
            // allows.
            putIt(pref, edit, sourcesData, "source");
            putIt(pref, edit, sourcesData, "preciseSource");
            putIt(pref, edit, sourcesData, "campaignName");
            putIt(pref, edit, sourcesData, "conversionTimestamp");
            putIt(pref, edit, sourcesData, "medium");
            
            // requestCount counts successful fetches and feeds getRequestTimeoutSec; this single
            // commit also writes every change staged by putIt.
            int int1 = pref.getInt("requestCount", 0) + 1;
            edit.putInt("requestCount", int1).commit();


            // Reads back from preferences after the commit, so the callback sees the values just
            // stored, with "" for any removed key.
            callback.onSourceRetrieved(pref.getString("source", ""),
                                       pref.getString("preciseSource", ""),
                                       pref.getString("medium", ""),
                                       pref.getString("campaignName", ""));

        } catch (Exception e){
            successful = false;
            e.printStackTrace();
        }
        return successful;
    }


    /**
     * Builds the query from uid, appId (the package name) and, when available, adid, then passes
     * the whole URL through FunNetworks.resolveUrlForContext. It is reached only from the worker
     * thread, because the Play services advertising ID lookup blocks.
     */
    private static String buildSourceUrl(Context context) {
        StringBuilder sb = new StringBuilder();



        sb.append("http://apps.vendor.example/rest/talkingFriends/v1/trackers/sources");


        sb.append("/?");


        String u=Util.getUniqueUserId(context, true);


        sb.append("uid="+u);


        String appid = context.getPackageName();

        sb.append("&appId="+appid);


        AdvertisingIdClient.Info adInfo = null;
        
        // If Play services are missing, need repair, or the lookup hits an I/O error, adInfo stays
        // null and the adid parameter is left out.
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException | GooglePlayServicesNotAvailableException
                | GooglePlayServicesRepairableException e) {

        }

        if(adInfo!=null){
            sb.append("&adid="+adInfo.getId());
        }
        
        return FunNetworks.resolveUrlForContext(sb.toString(), context);
    }


    /**
     * Copies one key from the response into the editor; when that fails (absent key or JSON
     * error), the key is removed from storage instead.
     */
    private static void putIt(SharedPreferences pref, SharedPreferences.Editor edit, JSONObject json, String key) {

        boolean putIt = putIt(edit, json, key);

        if(!putIt){

            if(pref.contains(key)){
                edit.remove(key);
            }
        }
    }



    /**
     * Returns false when the key is absent or reading it as a string throws JSONException. It
     * returns true once the value is staged in the editor; nothing is committed here.
     */
    private static boolean putIt(SharedPreferences.Editor edit, JSONObject json, String key) {
        boolean retVal = true;

        if(json.has(key)){
            try {
                String value = json.getString(key);

                String s = key + " = " + value;
                String TAG = InstallSource.class.getName();

                edit.putString(key, value);
            } catch (JSONException e) {
                retVal = false;
                e.printStackTrace();
            }
        } else {
            retVal = false;
        }

        return retVal;
    }


    /**
     * Reads the whole body into memory and decodes it as UTF-8, returning null when the response
     * has no entity. With acceptZip set, the body is read as a zip archive and the bytes of all
     * its entries are joined in archive order.
     */
    private static String readResponseBody(Context context, String url,
                                           String data, boolean forceUTF8, String userAgent,
                                           StringBuilder debugInfo, boolean acceptZip, Map<String, String> headers)
            throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(
                COPY_BUFFER_SIZE);
        try {

            byte[] copyBuffer = new byte[COPY_BUFFER_SIZE];

            HttpResponse response = sendRequest(context, url, data, forceUTF8, userAgent, debugInfo, headers);

            if (response.getEntity() != null) {
                InputStream ris = response.getEntity().getContent();
                // Try to get GZIP input stream
                Header contentEncoding = response
                        .getFirstHeader("Content-Encoding");
                // The header value is compared case-insensitively, so "GZIP" also turns on
                // decompression.
                if (contentEncoding != null
                        && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    ris = new GZIPInputStream(ris);
                }

                BufferedInputStream bis = new BufferedInputStream(ris,
                        COPY_BUFFER_SIZE);
                try {
                    if (acceptZip) {
                        //response is a zip file, read all of its entries
                        ZipInputStream zis = new ZipInputStream(bis);
                        try {
                            int count;
                            while (zis.getNextEntry() != null) {
                                while ((count = zis.read(copyBuffer)) != -1) {
                                    baos.write(copyBuffer, 0, count);
                                }
                            }

                        } finally {
                            zis.close();
                        }

                    } else {
                        int count;
                        while ((count = bis.read(copyBuffer)) != -1) {
                            baos.write(copyBuffer, 0, count);
                        }
                    }
                } finally {
                    bis.close();
                }
            } else {
                return null;
            }
        } finally {
            baos.close();
        }
        return new String(baos.toByteArray(), UTF_8);
    }

    /**
     * 4096 bytes, used both as the read chunk size and as the starting capacity of the output
     * buffer.
     */
    private static final int COPY_BUFFER_SIZE = 4096;
    private static final String UTF_8 = "UTF-8";

    /**
     * Sends the request with redirects off and 10-second connect and read timeouts, raised to 60
     * seconds when FunNetworks.getDevelFile() exists. Besides returning the response, it updates
     * the scheduling state in the "installSource" preferences.
     */
    private static HttpResponse sendRequest(Context context, String url,
                                            String request, boolean forceUTF8, String userAgent, StringBuilder debugInfo, Map<String, String> headers) throws Exception {
        HttpUriRequest req;
        BasicHttpParams params = new BasicHttpParams();

        HttpClientParams.setRedirecting(params, false);
        HttpConnectionParams.setConnectionTimeout(params, !FunNetworks.getDevelFile().exists() ? 10000 : 60000);
        HttpConnectionParams.setSoTimeout(params, !FunNetworks.getDevelFile().exists() ? 10000 : 60000);

        HttpClient httpClient = new DefaultHttpClient(params);
        HttpResponse resp;
        // A null body means GET. Otherwise the body is sent as UTF-8 via POST, or via PUT when
        // forceUTF8 is true, and URLs containing ".jsp" get a form content type.
        if (request == null) {
            req = new HttpGet(url);
        } else {
            StringEntity se;
            String charset = UTF_8;

            se = new StringEntity(request, charset);


            if (!forceUTF8) {
                req = new HttpPost(url);
                ((HttpPost) req).setEntity(se);
            } else {
                req = new HttpPut(url);
                ((HttpPut) req).setEntity(se);
            }


            if (url.contains(".jsp")) {
                req.setHeader("Content-Type",
                        "application/x-www-form-urlencoded");
            }
        }
        // Accept-Encoding asks for gzip, which readResponseBody decodes. The entries in headers
        // are applied afterwards and can replace these two.
        req.setHeader("User-Agent", userAgent + " gzip");
        req.setHeader("Accept-Encoding", "gzip");

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                req.setHeader(entry.getKey(), entry.getValue());
            }
        }



        try {
            resp = httpClient.execute(req);

            String logInfo = resp.getStatusLine().toString();
            // debugInfo collects one status line or exception text per call, joined by ';', e.g.
            // "HTTP/1.1 200 OK;java.net.SocketTimeoutException".
            if (debugInfo.length() != 0) {
                debugInfo.append(';');
            }
            debugInfo.append(logInfo);


            SharedPreferences pref = context.getSharedPreferences("installSource", Context.MODE_PRIVATE);
            // TS is the window after install, in milliseconds, during which queries continue. It
            // is one day by default, two days after a 2xx and four days after any other non-410
            // status. For example, a 2xx on day three after install leaves diff larger than the
            // two-day window, so checkForSource is switched off.
            long TS = 86400000;
            long installTS = pref.getLong("installTS",0);
            long timeMillis = System.currentTimeMillis();
            if(resp.getStatusLine().getStatusCode()>199 && resp.getStatusLine().getStatusCode()<300){

                pref.edit().putBoolean("prevDidFail", false).commit();

                context.getSharedPreferences("installSource", Context.MODE_PRIVATE).edit().putLong("lastGAESuccessTs", System.currentTimeMillis()).commit();
                TS = 86400000*2L;
            }else if(resp.getStatusLine().getStatusCode()==410){
                pref.edit().putBoolean("checkForSource", false).commit();
            }else {
                pref.edit().putBoolean("prevDidFail", true).commit();
                TS = 86400000*4L;
            }
            long diff = timeMillis-installTS;
            if(diff>TS)
                pref.edit().putBoolean("checkForSource", false).commit();

            return resp;
        } catch (Exception e) {
            String logInfo = e.toString();
            if (debugInfo.length() != 0) {
                debugInfo.append(';');
            }
            debugInfo.append(logInfo);
            throw e;
        }
    }


    /**
     * Returns the number of seconds to wait before the next request, or -1 to give up. isFirstRun
     * is persisted as false on the very first call, so the first-run branch is taken only once per
     * install.
     */
    static long getRequestTimeoutSec(Context context){
        long delay = 20;
        SharedPreferences pref = context.getSharedPreferences("installSource", Context.MODE_PRIVATE);
        long installTS = pref.getLong("installTS",0);
        boolean isFirstRun = pref.getBoolean("isFirstRun", true);
        if(isFirstRun)
            pref.edit().putBoolean("isFirstRun", false).commit();
        int requestCount = pref.getInt("requestCount",0);
        boolean prevDidFail = pref.getBoolean("prevDidFail", true);



        // First call ever: 20 seconds, or 120 when prevDidFail is stored as false and requestCount
        // is anything but 1.
        if(isFirstRun) {
            if(requestCount!=1 && !prevDidFail) {
                delay = 120;
            } else {
                delay = 20;
            }
        } else if (requestCount==1) {
            // With exactly one successful fetch, waits until 300 seconds after the last 2xx. A
            // success 100 seconds ago gives 200, one more than 300 seconds ago gives 5, and no
            // recorded success leaves diff at 0, which gives 300.
            long timeMillis = System.currentTimeMillis();
            long lastGAESuccessTs = context.getSharedPreferences("installSource", Context.MODE_PRIVATE).getLong("lastGAESuccessTs",0);
            long diff = 0;
            if(lastGAESuccessTs != 0) {
                diff = (timeMillis-lastGAESuccessTs) / 1000;
            }
            if(diff < 300) {
                delay = 300-diff;
            } else {
                delay = 5;
            }
        } else {
            // After a success, waits 600 seconds, or gives up with -1 once more than 4 hours
            // (14400000 ms) have passed since installTS; after a failure, waits 20.
            if(!prevDidFail){
                if(installTS != 0){
                    long timeMillis = System.currentTimeMillis();
                    long diff = timeMillis-installTS;

                    if(diff>14400000){
                        delay = -1;
                    } else {
                        delay = 600;
                    }
                } else {
                    delay = 600;
                }
            } else {
                delay = 20;
            }
        }

        return delay;
    }


}
