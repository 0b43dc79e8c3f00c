/*
 * Gathers static helpers used across the library. The thread checks compare the current thread
 * with uiThread, set elsewhere, and with the main looper's thread. Data blobs are private files
 * named by key and are read whole into memory. Cached downloads are named by hash(url): each is
 * written to a ".part" file and then renamed, so isCached turns true only after a complete copy
 * exists. Device and user ids come from the Android id or from a random UUID saved once in the
 * "prefs" preferences.
 */
package com.ixtenix.funnetworks.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.Gson;
import com.ixtenix.funnetworks.FunNetworks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

import org.apache.http.HttpResponse;

/**
 * Static helpers of the funnetworks library: threads, network state, device data, named data
 * blobs (files under the app's "data" dir), a file cache for downloaded URLs (files in getFilesDir()),
 * preferences, keyboard and drawables.
 */
public class Util {

    /**
     * Set elsewhere. While it is null, isUiThread relies on the main looper's thread alone.
     */
    public static Thread uiThread;

    public static boolean isUiThread() {
        Thread current = Thread.currentThread();
        return current == uiThread || current == Looper.getMainLooper().getThread();
    }

    public static void ensureUiThread() {
        if (!isUiThread()) {
            // Throws when called off the UI thread, for example from a QueueDispatcher task.
            throw new IllegalStateException("Not on the UI thread");
        }
    }

    /**
     * Guards blocking work such as download; it throws when called on the UI thread.
     */
    public static void ensureNotUiThread() {
        if (isUiThread()) {
            throw new IllegalStateException("On the UI thread");
        }
    }

    public static boolean isOnline(Context context) {
        return com.ixtenix.util.Util.isNetworkAvailable(context);
    }

    public static boolean isOnWifi(Context context) {
        NetworkInfo ni = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A connected network that is not Wi-Fi, such as mobile or Ethernet, gives false.
        return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The in-app message feature is not part of this app.
     */
    public static boolean isO7MsgEnabled(Context context) {
        return false;
    }

    public static String getCpuName() {
        return Build.HARDWARE;
    }

    public static int getCpuCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static String hash(String s) {
        return com.ixtenix.util.Util.sha1Hex(s);
    }

    public static String toHexString(byte[] bytes) {
        return com.ixtenix.util.Util.toHexString(bytes);
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel. At density 1.5, 10 dp is 15 px, and 3 dp is 4.5, rounded to
        // 5.
        return Math.round(dpToPx(context.getResources().getDisplayMetrics(), dp));
    }

    public static float dpToPx(DisplayMetrics metrics, float dp) {
        return dp * metrics.density;
    }

    public static File getDataDir(Context context) {
        return context.getFilesDir();
    }

    public static File getStorageDir(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable, and internal
        // storage is used then.
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }

    private static File dataFile(Context context, String key) {
        // getDir creates the directory if needed. The key is used as the file name as it is, so it
        // must be a valid file name.
        return new File(context.getDir("data", Context.MODE_PRIVATE), key);
    }

    public static boolean hasData(Context context, String key) {
        return dataFile(context, key).exists();
    }

    /**
     * @return the blob as UTF-8 text, null if there is none
     */
    public static String readData(Context context, String key) throws IOException {
        byte[] bytes = readFile(dataFile(context, key));
        // A missing file gives null rather than an exception.
        return bytes != null ? new String(bytes, "UTF-8") : null;
    }

    public static void storeData(Context context, String key, String value) throws IOException {
        // Overwrites any earlier blob under the same key.
        writeFile(dataFile(context, key), value.getBytes("UTF-8"));
    }

    public static void removeData(Context context, String key) {
        // Deleting a key that has no blob does nothing.
        dataFile(context, key).delete();
    }

    /**
     * @return the blob parsed by Gson, null if there is none
     */
    public static <T> T readJson(Context context, String key, Class<T> type) throws IOException {
        String data = readData(context, key);
        // A stored blob that is not valid JSON for type makes Gson throw instead of returning
        // null.
        return data != null ? new Gson().fromJson(data, type) : null;
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 stands for an unknown version when the package lookup fails.
            return 0;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getFileName(URL url) {
        // The same URL always maps to the same name, so download and the cache readers find one
        // file.
        return hash(url.toString());
    }

    private static File cacheFile(Context context, URL url) {
        // getFileStreamPath resolves the name inside getFilesDir(), the same directory that
        // getDataDir returns.
        return context.getFileStreamPath(getFileName(url));
    }

    public static boolean isCached(Context context, URL url) {
        return cacheFile(context, url).exists();
    }

    public static void deleteCached(Context context, URL url) {
        cacheFile(context, url).delete();
    }

    public static byte[] getCachedContent(Context context, URL url) {
        try {
            return readFile(cacheFile(context, url));
        } catch (IOException e) {
            // A read error is treated like a cache miss.
            return null;
        }
    }

    public static Drawable getCachedDrawable(Context context, URL url) {
        byte[] bytes = getCachedContent(context, url);
        // BitmapFactory gives null for bytes it cannot decode, so the caller gets null for those
        // just as for a miss.
        Bitmap bitmap = bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
        return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
    }

    /**
     * Downloads the URL (through the server setting of FunNetworks) into the file cache.
     *
     * @return the cached file, null if the download failed
     */
    public static File download(Context context, URL url) {
        File file = cacheFile(context, url);
        try {
            // A blocking network call, so callers need to be off the UI thread, as
            // RateThisAppView's send is.
            HttpResponse response = RESTClient.get(FunNetworks.resolveUrl(url.toString(), false));
            // Any status other than 200, such as 304 or 404, gives null and leaves an existing
            // cached file as it was.
            if (response.getStatusLine().getStatusCode() != 200 || response.getEntity() == null) {
                return null;
            }
            InputStream in = response.getEntity().getContent();
            // Writing to a side file keeps a half-finished download from sitting under the cache
            // name; the rename publishes it in one step.
            File part = new File(file.getPath() + ".part");
            FileOutputStream out = new FileOutputStream(part);
            try {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                // Both streams are closed even when a read or write throws. The exception then
                // reaches the outer catch, and null is returned.
                out.close();
                in.close();
            }
            // renameTo reports failure by returning false rather than throwing, which becomes null
            // here.
            return part.renameTo(file) ? file : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] downloadContent(Context context, URL url) {
        // Reads back the file just written, so the bytes come from disk rather than from the
        // response.
        return download(context, url) != null ? getCachedContent(context, url) : null;
    }

    private static byte[] readFile(File file) throws IOException {
        if (!file.exists()) {
            return null;
        }
        // Sizes the buffer from the file length, so the whole file is held in memory. readFully
        // throws EOFException if the file shrinks while being read.
        byte[] bytes = new byte[(int) file.length()];
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        return bytes;
    }

    private static void writeFile(File file, byte[] bytes) throws IOException {
        // FileOutputStream truncates an existing file before writing.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /**
     * A user id made once and kept in the global preferences.
     */
    public static String getUniqueUserId(Context context, boolean create) {
        SharedPreferences prefs = getGlobalPreferences(context);
        String uid = prefs.getString("uid", null);
        // With create false, a missing id stays null. With create true, a random UUID is made and
        // committed synchronously, so later calls read the same value.
        if (uid == null && create) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString("uid", uid).commit();
        }
        return uid;
    }

    /**
     * The device's Android id, or else the stored user id; the same on every run.
     */
    public static String getDeviceInfo(Context context, boolean includeNetworkDeviceId) {
        // ANDROID_ID can be null. In that case the stored user id is used, and it is created if
        // missing.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : getUniqueUserId(context, true);
    }

    /**
     * The id the client reports: the user id when FunNetworks uses uids, else the device id.
     */
    public static String getDeviceIdentifier(Context context) {
        // Which id is returned depends on FunNetworks.isUseUid at call time, so changing that
        // setting changes the id.
        return FunNetworks.isUseUid() ? getUniqueUserId(context, true) : getDeviceInfo(context, false);
    }

    public static String getDeviceHash(Context context) {
        // Hashes the device id, so the value is stable as long as getDeviceInfo is.
        return hash(getDeviceInfo(context, false));
    }

    public static SharedPreferences getAppPreferences(Context context) {
        // Uses the same name as the package's default shared preferences, so settings stored
        // there, such as childMode, are read here.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getGlobalPreferences(Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /**
     * The "more apps" grid is off in child mode.
     */
    public static boolean isGridDisabled(Context context) {
        // Defaults to false, so the grid stays on until childMode is stored as true.
        return getAppPreferences(context).getBoolean("childMode", false);
    }

    public static boolean isTelephonyAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean canSendMms(Context context) {
        // Needs both the telephony feature and an activity that handles an mmsto: SENDTO intent.
        return isTelephonyAvailable(context)
                && new Intent(Intent.ACTION_SENDTO, Uri.parse("mmsto:")).resolveActivity(context.getPackageManager()) != null;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Drawables without an intrinsic size report -1, so each side is at least 1 pixel. For
        // example, a colour drawable gives a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // This changes the drawable's own bounds to the bitmap's size, and the change stays for
        // later draws of the same drawable.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * A square as high as the drawable, for an icon drawn beside a button's text.
     */
    public static Rect getDrawableBounds(Drawable drawable) {
        // Example: a 48x32 drawable gives a 32x32 square at the origin.
        int side = drawable.getIntrinsicHeight();
        return new Rect(0, 0, side, side);
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view only supplies the window token, so any view attached to the window works.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideSoftKeyboard(Activity activity, boolean tabletLayout) {
        // The decor view belongs to the activity's window, so this hides a keyboard opened by any
        // field in it.
        hideKeyboard(activity, activity.getWindow().getDecorView());
    }
}
