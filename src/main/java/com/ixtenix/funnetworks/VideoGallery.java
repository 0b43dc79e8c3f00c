/*
 * One static flag records whether the unpacked gallery exists. isEnabled refreshes that flag from
 * disk, and update calls isEnabled on both success and failure, so isAvailable reflects the last
 * update. The whole zip is read into memory before the old folder is wiped, so a failed download
 * leaves the previous gallery in place.
 */
package com.ixtenix.funnetworks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * The HTML video gallery: update fetches it from FunNetworks.getVideoGalleryUrl when the server
 * has a newer one than prefs_vgTs (a zip holding index.html and play.html; no 200 when there is
 * none) and unpacks it into <storage dir>/vghtml/extract, where SoftVideoSharingGalleryView shows it.
 */
public class VideoGallery {

    /**
     * Stays false until isEnabled first runs, so isAvailable answers false before any check.
     */
    private static boolean available;

    /**
     * Whether the gallery was there when last looked at.
     */
    public static boolean isAvailable() {
        return available;
    }

    public static boolean isEnabled(Context context) {
        available = new File(Util.getStorageDir(context), "vghtml/extract/index.html").exists();
        return available;
    }

    /**
     * Blocking, so not on the UI thread.
     */
    public static void update(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Becomes true only when the old folder is about to be wiped. The catch uses it to tell a
        // failed download, which leaves the old gallery intact, from a half-finished extraction.
        boolean extracting = false;
        try {
            HttpResponse response = RESTClient.get(FunNetworks.getVideoGalleryUrl(activity, FunNetworks.isApps2(activity), prefs.getLong("prefs_vgTs", 0)));
            if (response.getStatusLine().getStatusCode() != 200 || response.getEntity() == null) {
                return;
            }
            byte[] zip = EntityUtils.toByteArray(response.getEntity());
            File extractFolder = new File(Util.getStorageDir(activity), "vghtml/extract");
            extracting = true;
            SoftNewsManager.deltree(extractFolder);
            // The trailing separator stops the prefix check below from accepting a sibling folder
            // such as extract2, whose canonical path also starts with the folder's path.
            String extractPath = extractFolder.getCanonicalPath() + File.separator;
            ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
            byte[] buffer = new byte[16 * 1024];
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File file = new File(extractFolder, entry.getName());
                // An entry name containing ../ resolves outside the folder. Throwing aborts the
                // whole update and runs the cleanup in the catch.
                if (!file.getCanonicalPath().startsWith(extractPath)) {
                    throw new IOException("Zip entry is outside of the extract folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                try {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
            in.close();
            // Written only after every entry is extracted. The new timestamp is what the next
            // update passes to getVideoGalleryUrl, and the hex SHA-1 of the zip bytes, with .zip
            // appended, is kept under videoGalleryLastExtractedZip.
            prefs.edit().putLong("prefs_vgTs", System.currentTimeMillis())
                    .putString("videoGalleryLastExtractedZip", Util.toHexString(MessageDigest.getInstance("SHA1").digest(zip)) + ".zip").commit();
            isEnabled(activity);
        } catch (Exception e) {
            Log.e("VideoGallery", "Video gallery update failed", e);
            // After a partial extraction, only index.html is removed, which is enough for
            // isEnabled to report false. prefs_vgTs is left unchanged, so the next update asks
            // again from the old time.
            if (extracting) {
                new File(Util.getStorageDir(activity), "vghtml/extract/index.html").delete();
            }
            isEnabled(activity);
        }
    }
}
