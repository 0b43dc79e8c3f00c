/*
 * Builds the request URLs sent to the backend from process-wide static settings (ids, version,
 * package name, URL prefixes, flags) that the app sets through the setters. Most builders pass
 * through resolveUrl or resolveUrlForContext, which move the apps host to the development host
 * when the .devel marker file exists on external storage, then optionally to the apps2 host, then
 * onto a server set with setServerUrl. buildQueryParams and getVideoGalleryUrl first call
 * updateStats, which caches screen metrics and refreshes Play availability, CPU info and the
 * advertising id. The setters should run before the builders, since an unset string setting is
 * concatenated as the text null.
 */
package com.ixtenix.funnetworks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ixtenix.ffmpeg.JFFMPEG;
import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.funnetworks.ui.dialog.RateThisAppView;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.UserIdConverter;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.misc.Misc;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FunNetworks {

    public static final String CLASS_NAME = FunNetworks.class.getName();
    private static String userAgent;
    private static String udid;
    private static boolean useUid;
    private static String version;
    private static String packageName;
    private static String gridUrlPrefix;
    private static String assetsUrlServicePrefix;
    private static String pingUrlPrefix;
    private static String serverUrl;
    private static DisplayMetrics displayMetrics;


    private static int shortSide;
    private static int longSide;
    private static boolean googlePlayAvailable;
    private static String advertisingId;

    public static final String[] TOY_NAMES = new String[] { "Tom", "Angela", "Ginger" };

    private static boolean videoSharingGalleryFlag = false;
    private static boolean iapu = false;
    private static boolean childMode = false;
    private static boolean offers = false;
    /**
     * Null until setFrontCamera is called; the fcam parameter is sent only once it is set.
     */
    private static Boolean frontCamera = null;
    /**
     * Both stay -1 until updateStats reads CPU info and keep their last value if both lookups
     * fail, so cpuFeatures & 1 sends 1 while it is still -1.
     */
    private static int cpuFamily = -1;
    private static int cpuFeatures = -1;

    private static OpenItemThroughLinkInterface itemLinkListener;
    public interface OpenItemThroughLinkInterface {
        public void openItemThroughLink(String link);
    }

    private static OpenTalkingAppLinkInterface talkingAppLinkListener;
    public interface OpenTalkingAppLinkInterface {
        public void openTalkingAppLink(String url);
    }

    /**
     * Default true; Analytics checks it before each Flurry call.
     */
    private static boolean flurryEnabledFlag = true;

    /**
     * Joins the grid prefix, resolved for the devel, apps2 and server overrides, with the shared
     * query string; the Activity is needed because pnd is read from its launching intent.
     */
    public static String buildUrl(long last_update, long c_news_ts, boolean apps2, Activity context, boolean sendPnd, boolean compatCompression) {
        String out = resolveUrl(gridUrlPrefix, apps2);

        out += buildQueryParams(last_update, c_news_ts, context, sendPnd, compatCompression);

        return out;
    }


    public static String getPingUrl(Activity context) {
        String url = pingUrlPrefix;

        // Unlike the other builders this URL does not go through resolveUrl, so only the devel
        // swap applies, not apps2 or setServerUrl.
        if (new File(Environment.getExternalStorageDirectory(), "Android/" + packageName + ".devel").exists())
            url = url.replace("apps.backend.example", "be.backend.example");

        url += buildQueryParams(0, 0, context, false, false);

        return url;
    }

    public static String getReportIaUrl(boolean apps2, String uid) {
        String url = "http://apps.backend.example/rest/talkingFriends/v2/report-ia";

        final String REPORT_IA_SECRET = "<report-ia-secret>";

        if(new File(Environment.getExternalStorageDirectory(), "Android/" + packageName + ".devel").exists())
            url = url.replace("apps.backend.example", "be.backend.example");

        // The sig hashes udid, the uid argument and a fixed constant in that order, while the
        // query itself carries udid under the uid or udid name chosen by useUid.
        url = resolveUrl(url, apps2)
                + (useUid ? "/?uid=" : "/?udid=")
                + udid
                + "&sig=" + Util.hash(udid + uid + REPORT_IA_SECRET);

        return url;
    }

    public static String getRateAppUrl(boolean apps2, int stars) {
        String url = "http://apps.backend.example/rest/talkingFriends/v1/rate-app/Android";

        if(new File(Environment.getExternalStorageDirectory(), "Android/" + packageName + ".devel").exists())
            url = url.replace("apps.backend.example", "be.backend.example");

        // devel reports RateThisAppView.debugMode, not the marker file.
        url = resolveUrl(url, apps2)
                + "/?appId=" + packageName
                + "&v=" + URLEncoder.encode(version)
                + "&lv=6.5"
                + (useUid ? "&uid=" : "&udid=") + udid
                + "&stars=" + stars
                + "&devel=" + RateThisAppView.debugMode;

        return url;
    }

    public static String getVideoGalleryUrl(Context context, boolean apps2, long lastupdate) {
        updateStats(context);

        String url       = "http://apps.backend.example/rest/video-gallery/v1/videos";
        String gridURL   = gridUrlPrefix;
        // Last path segment of the grid prefix: a segment such as Android-store gives
        // appStore=store, one containing devel sets devel=true and sends no appStore, and one
        // without a dash sends none.
        String gridPart  = gridURL.substring(gridURL.lastIndexOf("/") + 1);
        boolean isDevel  = gridPart.contains("devel");
        String appStore  = null;

        if(gridPart.contains("-") && !isDevel)
            appStore = gridPart.substring(gridPart.lastIndexOf("-") + 1);

        if(new File(Environment.getExternalStorageDirectory(), "Android/" + packageName + ".devel").exists())
            url = url.replace("apps.backend.example", "be.backend.example");

        // Mostly the same device fields as buildQueryParams, but the version is sent as appVersion
        // and the video gallery timestamp comes from lastupdate instead of preferences.
        url = resolveUrl(url, apps2)
                + "/?appId=" + packageName
                + "&appVersion=" + URLEncoder.encode(version)
                + "&lv=6.5"
                + (useUid ? "&uid=" : "&udid=") + udid
                + "&devel=" + isDevel
                + "&platform=android"
                + (appStore != null ? "&appStore=" + appStore : "")
                + "&model=" + URLEncoder.encode(Build.MODEL)
                + "&os=" + URLEncoder.encode(Build.VERSION.RELEASE)
                + "&lc=" + Locale.getDefault().getLanguage()
                + "&iapu=" + iapu
                + "&vgTs=" + lastupdate
                + "&gplay=" + googlePlayAvailable
                + "&cc=" + Locale.getDefault().getCountry()
                + "&jb=" + (new File("/system/bin/su").exists() || new File("/system/xbin/su").exists())
                + "&wifi=" + Util.isOnWifi(context)
                + "&cpu="  + Util.getCpuName()
                + "," + Util.getCpuCores()
                + "," + cpuFamily
                + "," + (cpuFeatures & 1)
                + "&w=" + shortSide
                + "&h=" + longSide
                + "&cm=" + childMode
                + "&ssf=" + (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                + "," + displayMetrics.densityDpi;

        return url;
    }

    public static String getNewsletterStatusUrl(boolean apps2) {
        String url = "http://apps.backend.example/rest/talkingFriends/v2/newsletter/is-subscribed/Android";

        if(new File(Environment.getExternalStorageDirectory(), "Android/" + packageName + ".devel").exists())
            url = url.replace("apps.backend.example", "be.backend.example");

        url = resolveUrl(url, apps2) + (useUid ? "/?uid=" : "/?udid=") + udid;

        return url;
    }

    private static String buildQueryParams(long last_update, long c_news_ts, Activity context, boolean sendPnd, boolean compression) {
        // updateStats runs first so the screen size, Play flag, CPU values and advertising id
        // below are current; it waits on the advertising id lookup.
        updateStats(context);

        // vgTs comes from the shared preferences file prefs and is 0 if never stored.
        long vgTs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getLong("prefs_vgTs", 0);

        // uid or did carries udid depending on useUid; aid is sent only when an advertising id was
        // found and is passed through UserIdConverter.scrambleUserId; vsg appears only when
        // VideoGallery.isAvailable() is false; tzo is the raw offset in seconds, e.g. 3600 for a
        // zone one hour ahead of UTC, without daylight saving; cpu joins name, cores, family and
        // feature bit 0; ssf joins the screen size class with densityDpi.
        String out =

                "/" +
                        "?appname=" + packageName +
                        "&model=" + URLEncoder.encode(Build.MODEL) +
                        "&sdk=" + Build.VERSION.SDK +
                        "&jb=" + (new File("/system/bin/su").exists() || new File("/system/xbin/su").exists()) +
                        "&iapu=" + iapu + "&os=" + URLEncoder.encode(Build.VERSION.RELEASE) +
                        "&cc=" + Locale.getDefault().getCountry() +
                        "&lc=" + Locale.getDefault().getLanguage() +
                        "&v=" + URLEncoder.encode(version) +
                        (useUid ? ("&uid=" + URLEncoder.encode(udid)) : ("&did=" + URLEncoder.encode(udid))) +
                        ((advertisingId != null) ? "&aid=" + URLEncoder.encode(UserIdConverter.scrambleUserId(advertisingId)) : "") +
                        "&last_update=" + last_update +
                        "&newsTs=" + c_news_ts +
                        (VideoGallery.isAvailable() ? "" : "&vsg=" + videoSharingGalleryFlag) +
                        "&vgTs=" + vgTs + "&" +
                        ("o7msg=" + (Util.isO7MsgEnabled(context) ? "1" : "0")) +
                        "&wifi=" + Util.isOnWifi(context) +
                        "&cpu="  + Util.getCpuName() +
                        "," + Util.getCpuCores() +
                        "," + cpuFamily +
                        "," + (cpuFeatures & 1) +
                        "&lv=6.5" +
                        "&tzo=" + (TimeZone.getDefault().getRawOffset() / 1000) +
                        (sendPnd ? "&rp=true" : "")+
                        "&cm=" + childMode +
                        "&adOffers=" + offers +
                        getToyParams(context) +
                        "&w=" + shortSide +
                        "&h=" + longSide +
                        "&ssc=" + context.getString(R.string.scaleFactor) +
                        "&gplay=" + googlePlayAvailable +
                        "&ssf=" + (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) +
                        "," + displayMetrics.densityDpi +
                        (frontCamera != null ? ("&fcam=" + frontCamera) : "") +
                        "&iape=" + context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("iape", false) + (compression ? "&compression=zip" : "");

        // Each step is null-checked because an activity may have been started without an intent or
        // without extras.
        if(sendPnd && context.getIntent() != null && context.getIntent().getExtras() != null && context.getIntent().getExtras().containsKey("pnd")) {
            out += "&pnd=" + URLEncoder.encode(context.getIntent().getExtras().getString("pnd"));
        }

        return out;
    }

    public static void updateStats(Context context) {
        // Metrics are read once and cached, so a later rotation or display change does not refresh
        // them.
        if(displayMetrics == null) {
            displayMetrics = new DisplayMetrics();
            final WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            window.getDefaultDisplay().getMetrics(displayMetrics);

            // orientation is weird . . .
            if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
                shortSide = displayMetrics.widthPixels;
                longSide = displayMetrics.heightPixels;
            } else {
                longSide = displayMetrics.widthPixels;
                shortSide = displayMetrics.heightPixels;
            }
        }

        // Play counts as available when any installed activity handles a market details link for
        // this package; this is queried again on every call.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(i, 0);
        googlePlayAvailable = !list.isEmpty();

        // Any Throwable, including UnsatisfiedLinkError when the ffmpeg library did not load,
        // falls back to Misc; if that also fails the previous value stays.
        try {
            cpuFamily = JFFMPEG.getCpuFamily();
        } catch (Throwable t) {
            try {
                cpuFamily = Misc.getCpuFamily();
            } catch (Throwable t2) {}
        }


        try {
            cpuFeatures = JFFMPEG.getCpuFeatures();
        } catch (Throwable t) {
            try {
                cpuFeatures = Misc.getCpuFeatures();
            } catch (Throwable t2) {}
        }


        // Only these three checked exceptions are swallowed; on them advertisingId keeps its
        // previous value, which is null until a lookup succeeds, and the aid parameter is then
        // left out.
        AdvertisingIdClient.Info idInfo = null;
        try {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {

        } catch (GooglePlayServicesNotAvailableException e) {

        } catch (GooglePlayServicesRepairableException e) {

        }
        if (idInfo != null) {
            advertisingId = idInfo.getId();
        }

    }

    private static String getToyParams(Context context){
        String params = "";
        SharedPreferences sharedPreferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Only toys with a stored value are sent: a stored toyTom of 5 adds &toyTom=5, while an
        // absent toyAngela adds nothing.
        for(int i = 0; i < TOY_NAMES.length; i++){
            if (sharedPreferences.contains("toy" + TOY_NAMES[i])) {
                params += "&toy" + TOY_NAMES[i] + "=" + sharedPreferences.getLong("toy" + TOY_NAMES[i], 0);
            }
        }
        return params;
    }

    public static void setUserAgent(String userAgent) {
        FunNetworks.userAgent = userAgent;
    }

    public static void setUDID(String udid) {
        FunNetworks.udid = udid;
    }

    public static String getUdid() {
        return udid;
    }

    public static void setUseUid(boolean useUid) {
        FunNetworks.useUid = useUid;
    }

    public static boolean isUseUid() {
        return useUid;
    }

    public static void setVersion(String ver) {
        version = ver;
    }

    public static String getVersion() {
        return version;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static void setPackageName(String packageName) {
        FunNetworks.packageName = packageName;
    }

    public static void setGridURLPrefix(String gridURLPrefix) {
        String url = gridURLPrefix;

        // Strips an inner -devel but keeps a trailing one: Android-devel-store becomes
        // Android-store, while Android-devel stays as it is.
        if(url.contains("-devel") && !url.endsWith("-devel")) {
            url = url.replace("-devel", "");
        }

        // Any prefix other than the default production grid URL is moved to the development host
        // when the marker exists, keeping only its last path segment; packageName must be set
        // first because the marker path uses it.
        if(!url.equals("http://apps.backend.example/rest/talkingFriends/v2/Android")) {
            if(new File(Environment.getExternalStorageDirectory(), "Android/" + packageName + ".devel").exists()) {
                url = "http://be.backend.example/rest/talkingFriends/v2/" + url.substring(url.lastIndexOf("/") + 1);
            }
        }

        FunNetworks.gridUrlPrefix = url;
    }

    public static String getGridUrlPrefix() {
        return gridUrlPrefix;
    }

    public static void setAssetsURLServicePrefix(String assetsURLServicePrefix) {
        FunNetworks.assetsUrlServicePrefix = assetsURLServicePrefix;
    }

    public static void setPingURLPrefix(String pingURLPrefix) {
        FunNetworks.pingUrlPrefix = pingURLPrefix;
    }

    public static String resolveUrl(String base, boolean apps2) {
        String out = base;

        // The devel swap runs before the apps2 swap, so with the marker file present no apps host
        // is left for apps2 to change.
        if(new File(Environment.getExternalStorageDirectory(), "Android/" + packageName + ".devel").exists())
            out = out.replace("apps.backend.example", "be.backend.example");

        if(apps2)
            out = out.replace("apps.backend.example", "apps2.backend.example");

        return toServer(out);
    }

    /**
     * Sets the server that stands for every host (null or "" for the real hosts): the resolvers
     * then turn http(s)://host/path into serverUrl/host/path.
     */
    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    private static String toServer(String url) {
        // Skipping a url that already starts with serverUrl keeps a second resolution from
        // stacking the prefix twice.
        if (serverUrl == null || serverUrl.length() == 0 || url == null || url.startsWith(serverUrl))
            return url;
        return url.replaceFirst("^https?://", serverUrl + "/");
    }

    /**
     * Same steps as resolveUrl, but the apps2 choice is read from the prefs file through isApps2.
     */
    public static String resolveUrlForContext(String base, Context context) {
        String out = base;

        if(new File(Environment.getExternalStorageDirectory(), "Android/" + packageName + ".devel").exists())
            out = out.replace("apps.backend.example", "be.backend.example");

        if(isApps2(context))
            out = out.replace("apps.backend.example", "apps2.backend.example");

        return toServer(out);
    }

    public static boolean isApps2(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("apps2", false);
    }

    public static void setUseApps2(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // commit writes synchronously, so isApps2 sees the new value right away.
        prefs.edit().putBoolean("apps2", value).commit();
    }

    public static String getHostName(Context context) {
        if(new File(Environment.getExternalStorageDirectory(), "Android/" + packageName + ".devel").exists())
            return "be.backend.example";

        // A bare host has no scheme for toServer to match, so setServerUrl never changes this
        // result; only the apps2 swap can.
        return resolveUrlForContext("apps.backend.example", context);

    }

    public static boolean isVideoSharingGallery() {
        return videoSharingGalleryFlag;
    }

    public static void setVideoSharingGallery(boolean videoSharingGallery) {
        FunNetworks.videoSharingGalleryFlag = videoSharingGallery;
    }

    public static void setSendCpuInfo(boolean sendCpuInfo) {
    }

    public static void setIapu(boolean iapu) {
        FunNetworks.iapu = iapu;
    }

    public static void setChildMode(boolean childMode) {
        FunNetworks.childMode = childMode;
    }

    public static void setOffers(boolean offers) {
        FunNetworks.offers = offers;
    }

    public static void setOpenItemThroughLinkInterface(OpenItemThroughLinkInterface list) {
        itemLinkListener = list;
    }

    public static void setOpenTalkingAppLinkInterface(OpenTalkingAppLinkInterface list) {
        talkingAppLinkListener = list;
    }

    /**
     * Does nothing when no listener is registered; each registration replaces the previous
     * listener.
     */
    public static void openItemThroughLink(String url) {
        if(itemLinkListener != null) {
            itemLinkListener.openItemThroughLink(url);
        }

    }

    public static void openTalkingAppLink(String url) {
        if(talkingAppLinkListener != null) {
            talkingAppLinkListener.openTalkingAppLink(url);
        }

    }

    public static void setFrontCamera(boolean frontCamera) {
        FunNetworks.frontCamera = frontCamera;
    }

    public static String getPackageName() {
        return packageName;
    }

    /**
     * The marker file whose existence moves requests to the development host throughout this
     * class.
     */
    public static File getDevelFile() {
        return new File(Environment.getExternalStorageDirectory(), "Android/" + packageName + ".devel");
    }

    public static void flurryEnabled(boolean on) {
        flurryEnabledFlag = on;
    }

    public static boolean isFlurryEnabled() {
        String.format("flurryEnabled = %b", flurryEnabledFlag);
        return flurryEnabledFlag;
    }

    public static String getDebugInfo(Activity context) {
        String nc_sha1 = SoftNewsManager.getDownloadedSha1(context);
        // Falls back to none when no video gallery zip was recorded; .zip is removed from the
        // stored name.
        String vg = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("videoGalleryLastExtractedZip", "none").replace(".zip", "");

        // Each value is cut to its first 8 characters, giving for example nc = 1a2b3c4d, vg =
        // none.
        return "nc = " + (nc_sha1.length() > 8 ? nc_sha1.substring(0, 8) : nc_sha1)
                + ", vg = " + (vg.length() > 8 ? vg.substring(0, 8) : vg);
    }

    public static class JSONResponse implements NonObfuscatable {
        public String clientCountryCode;
    }

}
